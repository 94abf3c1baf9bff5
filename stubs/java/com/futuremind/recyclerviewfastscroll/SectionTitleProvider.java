// Stand-in for recyclerview fastscroll's (com.futuremind.recyclerfastscroll) SectionTitleProvider,
// which is not served: the adapter side giving the title shown in the scroller's bubble.
package com.futuremind.recyclerviewfastscroll;

public interface SectionTitleProvider {

    String getSectionTitle(int position);
}
