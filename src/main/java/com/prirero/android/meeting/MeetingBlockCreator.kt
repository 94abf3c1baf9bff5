/*
 * Builds and themes a meeting block. setupBlockView fills the view holder with the title,
 * location, long-format date, start–end time, a tinted RSVP status icon and a row of participant
 * avatars, all taken from blockContent; themeBlockView then applies the title and background
 * styles. Times arrive as epoch seconds and are converted to milliseconds before formatting. Each
 * avatar is either a set of initials built locally or an image fetched through the shared
 * ImageLoader. The row is placed in the container straight away, and image avatars are appended as
 * their loads finish.
 */
package com.prirero.android.meeting

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.VisibleForTesting

import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import com.prirero.android.R
import com.prirero.android.helpers.Themer
import com.prirero.android.meeting.data.MeetingContent
import com.prirero.android.meeting.data.MeetingParticipant
import com.prirero.android.models.block.BlockCreator
import com.prirero.android.models.block.NewBlockCreator

import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

import org.joda.time.DateTime

class MeetingBlockCreator : NewBlockCreator<MeetingContent, MeetingBlockCreator.MeetingViewHolder>() {

    /**
     * Each child view is looked up once by id, so the layout must contain all six ids, with the
     * participant row placed in rightLinearLayout.
     */
    class MeetingViewHolder constructor(private val blockViewGroup: ViewGroup) : BlockCreator.BlockViewHolder(blockViewGroup) {

        val titleTextView: TextView = blockViewGroup.findViewById(R.id.titleTextView)
        val statusImageView: ImageView = blockViewGroup.findViewById(R.id.statusImageView)
        val locationTextView: TextView = blockViewGroup.findViewById(R.id.locationTextView)
        val dateTextView: TextView = blockViewGroup.findViewById(R.id.dateTextView)
        val timeTextView: TextView = blockViewGroup.findViewById(R.id.timeTextView)
        val participantsContainerLinearLayout: LinearLayout = blockViewGroup.findViewById(R.id.rightLinearLayout)
    }

    override fun setupBlockView(): MeetingBlockCreator {
        super.setupBlockView()

        with(viewHolder) {
            titleTextView.text = blockContent.title

            // The circle drawable is the base here; updateStatusImage then tints it and draws the
            // status icon over it.
            statusImageView.background = app.resources.getDrawable(R.drawable.circle, null)

            locationTextView.text = blockContent.location

            // The output depends on the default locale and time zone, since SimpleDateFormat's
            // long date instance uses both.
            dateTextView.text = SimpleDateFormat
                    .getDateInstance(SimpleDateFormat.LONG)
                    .format(Date(secondsToMillis(blockContent.startTime)))

            timeTextView.text = getStartAndEndTimeFormatted(blockContent)

            updateStatusImage(MeetingStatusType.fromString(blockContent.status))

            // A fresh ParticipantsRowView is built on each setup, and
            // updateParticipantsContainerLayout clears the container first, so repeated setups
            // replace the row instead of stacking rows.
            addParticipantsAvatar(ImageLoader.getInstance(), ParticipantsRowView(app), blockContent.participants)
        }
        return this
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun updateStatusImage(meetingStatusType: MeetingStatusType) {
        when(meetingStatusType) {
            MeetingStatusType.YES -> setBackgroundTintAndImageDrawable(R.color.green, R.drawable.ic_check)
            MeetingStatusType.NO -> setBackgroundTintAndImageDrawable(R.color.red, R.drawable.ic_cross)
            MeetingStatusType.MAYBE -> setBackgroundTintAndImageDrawable(R.color.gray_mid, R.drawable.ic_question_mark)
            else-> setBackgroundTintAndImageDrawable(R.color.gray_mid, R.drawable.ic_question_mark)
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun setBackgroundTintAndImageDrawable(backgroundColor: Int, drawableRes: Int) {
        // The colour tints the circle background, while the drawable is drawn as the image on top
        // of it.
        viewHolder.statusImageView.backgroundTintList = ColorStateList.valueOf(app.resources.getColor(backgroundColor))
        viewHolder.statusImageView.setImageDrawable(app.resources.getDrawable(drawableRes, null))
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun getStartAndEndTimeFormatted(blockContent: MeetingContent): String {
        // DateTime uses the default time zone, so a meeting running from 1800 to 5400 seconds
        // after the epoch shows "00:30 - 01:30" only on a UTC device.
        val startTime = DateTime(TimeUnit.SECONDS.toMillis(blockContent.startTime))
        val endTime = DateTime(TimeUnit.SECONDS.toMillis(blockContent.endTime))

        return "${formatTime(startTime.hourOfDay, startTime.minuteOfHour)} - " +
                "${formatTime(endTime.hourOfDay, endTime.minuteOfHour)}"
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun formatTime(hours: Int, minutes: Int) = String.format("%02d:%02d", hours, minutes)

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun addParticipantsAvatar(imageLoader: ImageLoader, participantsRowView: ParticipantsRowView, participants: List<MeetingParticipant>) {

        // Participants with a blank URL get initials immediately, while the others load
        // asynchronously, so avatar order follows load completion, not list order.
        participants.forEach { participant ->

            if (participant.imageUrl.isBlank()) {
                participantsRowView.addInitialsAvatar(getNameAndLastNameInitials(participant))

            } else {

                imageLoader.loadImage(participant.imageUrl, object : SimpleImageLoadingListener() {
                    override fun onLoadingComplete(imageUri: String, view: View?, loadedImage: Bitmap) {
                        participantsRowView.addImageAvatar(loadedImage)
                    }

                    override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                        // On failure, only the first character of name is used, with its case
                        // unchanged, or "?" when name is blank. Unlike getNameAndLastNameInitials,
                        // lastName and fullName are not consulted here.
                        participantsRowView.addInitialsAvatar(
                                if (participant.name.isBlank()) NO_PARTICIPANT_INITIALS else participant.name[0].toString())
                    }
                })
            }
        }
        // This runs right after the loop, before image loads finish; because the row is already
        // attached, avatars added later appear in place.
        updateParticipantsContainerLayout(participantsRowView)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun updateParticipantsContainerLayout(participantsRowView: ParticipantsRowView) {
        // Clearing first keeps exactly one participant row in the container even when the holder
        // is reused.
        viewHolder.participantsContainerLinearLayout.removeAllViews()
        viewHolder.participantsContainerLinearLayout.addView(participantsRowView)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun getNameAndLastNameInitials(participant: MeetingParticipant): String {
        // Both initials are used when name and lastName are non-blank, so "anna"/"berg" gives
        // "AB". Otherwise the first letter of fullName is used, so "carl x" gives "C". If neither
        // is available, the result is "?".
        return if(!participant.name.isBlank() && !participant.lastName.isBlank())
        "${participant.name[0].uppercaseChar()}${participant.lastName[0].uppercaseChar()}"
        else if(!participant.fullName.isBlank())
            "${participant.fullName[0].uppercaseChar()}"
        else NO_PARTICIPANT_INITIALS
    }

    override fun themeBlockView(): MeetingBlockCreator {
        // Only the title text view is themed, under the directive key "title"; the other text
        // views keep their layout styling.
        Themer.themeTextView("title", viewHolder.titleTextView, blockDirectives)

        Themer.themeBackgroundView(viewHolder.blockContentView, blockDirectives)
        return this
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun secondsToMillis(seconds: Long) = seconds * 1000
}


/**
 * Shown when no usable initial can be derived from a participant's names.
 */
const val NO_PARTICIPANT_INITIALS = "?"
