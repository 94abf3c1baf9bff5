/*
 * Drives a select-style input block. Setup writes the placeholder into the block's text view and
 * subscribes to debounced clicks on the block. A click builds a bottom sheet with the list title
 * and the content's items, giving it a listener from initSelectBlockItemListener. When an item is
 * picked, that listener stores the item's id as the block's input value, shows the item's title in
 * place of the placeholder and dismisses the sheet held in bottomSheetDialog. Because the listener
 * reads that shared field, the sheet must be assigned before any item can be tapped.
 */
package com.prirero.android.models.block.common.select

import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.annotation.VisibleForTesting
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jakewharton.rxbinding2.view.RxView
import com.prirero.android.R
import com.prirero.android.PrireRoApplication
import com.prirero.android.models.block.BlockCreator
import com.prirero.android.models.block.NewBlockCreator
import com.prirero.android.models.block.common.select.adapter.SelectBlockAdapter
import com.prirero.android.models.block.common.select.adapter.SelectBlockItemDecoration
import com.prirero.android.models.block.common.select.data.SelectContent
import com.prirero.android.models.block.common.select.data.SelectableContent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

class SelectBlockCreator : NewBlockCreator<SelectContent, SelectBlockCreator.SelectBlockViewHolder>() {

    companion object {
        /**
         * With debounce, a burst of taps opens one sheet, 500 ms after the last tap in the burst.
         */
        const val DEBOUNCE_TIME_IN_MILLIS = 500L
    }

    /**
     * Assigned only in showBottomListSheet, so reading it before the first successful click throws
     * UninitializedPropertyAccessException.
     */
    lateinit var bottomSheetDialog: BottomSheetDialog
    /**
     * Holds the click subscription made in setupListeners.
     */
    lateinit var blockClickDisposable: Disposable

    override fun setupBlockView(): SelectBlockCreator {
        super.setupBlockView()
        setupViewHolder()
        return this
    }

    @VisibleForTesting
    fun setupViewHolder() {
        viewHolder.selectBlockText.text = blockContent.placeHolder
    }

    override fun setupActions(): SelectBlockCreator {
        setupListeners()
        return this
    }

    @VisibleForTesting
    fun setupListeners() {
        // RxJava's debounce emits on the computation scheduler by default, so observeOn moves the
        // handler back to the main thread before it touches views.
        blockClickDisposable = RxView.clicks(blockView).debounce(DEBOUNCE_TIME_IN_MILLIS, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { onBlockClicked() }
    }

    @VisibleForTesting
    fun onBlockClicked() {
        showBottomListSheet(blockContent.listTitle, blockContent.items)
    }

    @VisibleForTesting
    fun showBottomListSheet(title: String, items: List<SelectableContent>) {
        // With no current activity the click does nothing: no dialog is built and the field keeps
        // its previous value.
        getCurrentActivity()?.let {
            // A new dialog is built on every click and replaces the field. The listener reads the
            // field when an item is picked, so it always dismisses the latest sheet.
            bottomSheetDialog = withItems(withTitle(createBottomSheetDialog(it), title), items, initSelectBlockItemListener())
            bottomSheetDialog.show()
        }
    }

    @VisibleForTesting
    fun initSelectBlockItemListener(): SelectBlockItemListener {
        return object : SelectBlockItemListener {
            override fun onSelectBlockItemSelected(selectableContent: SelectableContent) {
                viewHolder.selectableIdContent = selectableContent.id
                updateBlockText(selectableContent.title)
                bottomSheetDialog.dismiss()
            }
        }
    }

    @VisibleForTesting
    fun getCurrentActivity(): Activity? = PrireRoApplication.getInstance().getCurrentActivity()

    @VisibleForTesting
    fun createBottomSheetDialog(activity: Activity): BottomSheetDialog {
        val dialog = BottomSheetDialog(activity)
        dialog.setContentView(R.layout.block_select_list)
        // The safe-call chain skips the background change if the window or the sheet container is
        // absent.
        dialog.window?.findViewById<FrameLayout>(R.id.design_bottom_sheet)?.setBackgroundResource(R.drawable.shape_block_select)
        return dialog
    }

    @VisibleForTesting
    fun withTitle(dialog: BottomSheetDialog, title: String): BottomSheetDialog {
        // If the layout has no title view, the title is silently skipped.
        dialog.findViewById<TextView>(R.id.selectableBlockListTitle)?.text = title
        return dialog
    }

    @VisibleForTesting
    fun withItems(dialog: BottomSheetDialog,
                  selectableItems: List<SelectableContent>,
                  selectBlockItemListener: SelectBlockItemListener): BottomSheetDialog {
        // The activity is looked up again here; if it is now null, the dialog is returned with an
        // empty list.
        getCurrentActivity()?.let { activity ->
            dialog.findViewById<RecyclerView>(R.id.selectableBlockListRecyclerView)?.also {
                val adapter = SelectBlockAdapter(selectableItems, selectBlockItemListener)
                // The dialog is new on each click, so each list gets exactly one decoration.
                it.addItemDecoration(SelectBlockItemDecoration(activity))
                it.adapter = adapter
                it.layoutManager = LinearLayoutManager(activity).apply {
                    orientation = RecyclerView.VERTICAL
                }
            }
        }
        return dialog
    }

    @VisibleForTesting
    fun updateBlockText(text: String) {
        viewHolder.selectBlockText.text = text
    }

    /**
     * No theming is applied; the block keeps its layout's default look.
     */
    override fun themeBlockView(): SelectBlockCreator {
        return this
    }

    class SelectBlockViewHolder(blockView: ViewGroup) : BlockCreator.BlockViewHolder(blockView) {

        val selectBlockText: TextView = blockView.findViewById(R.id.selectBlockText)

        /**
         * Stays an empty string until an item is picked, so an untouched block reports "" as its
         * input.
         */
        var selectableIdContent: String = ""

        override fun getInputValue(): Any = selectableIdContent
    }

    interface SelectBlockItemListener {
        fun onSelectBlockItemSelected(selectableContent: SelectableContent)
    }
}
