/*
 * Holds one slide's state: its original width and height, a background color and a list of UI
 * element property objects. Elements are added one at a time, ordered by sortUiElementsList and
 * handed out through getList_uiElements.
 */
package com.talvatra.einsteindesktop.activityViewer;

import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_Element_Ancestor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SlideProperties {

    //region uiElement section
    private int slideOrigianlHeight;
    private int slideOrigianlWidth;
    // opaque black
    private int slideBackgroundColor = -16777216;
    private List<Fragment_UI_Element_Ancestor.UI_Element_Properties> list_uiElements = new ArrayList<>();
    //endregion uiElement section

    public void setSlideBackgroundColor(int slideBackgroundColor) {
        this.slideBackgroundColor = slideBackgroundColor;
    }

    public int getSlideBackgroundColor() {
        return this.slideBackgroundColor;
    }

    public void addUiElementProperties(Fragment_UI_Element_Ancestor.UI_Element_Properties myProperties) {
        this.list_uiElements.add(myProperties);
    }

    /**
     * Sorts in place by natural order, so UI_Element_Properties must be Comparable; the sort is
     * stable, so equal elements keep the order they were added in.
     */
    public void sortUiElementsList() {
        Collections.sort(this.list_uiElements);
    }

    /**
     * Returns the live list, so later adds, sorts and clears show through it.
     */
    public List<Fragment_UI_Element_Ancestor.UI_Element_Properties> getList_uiElements() {
        return this.list_uiElements;
    }

    public void clearUiElementsList() {
        list_uiElements.clear();
    }

    public int getSlideOrigianlWidth() {
        return slideOrigianlWidth;
    }

    public void setSlideOrigianlWidth(int slideOrigianlWidth) {
        this.slideOrigianlWidth = slideOrigianlWidth;
    }

    public int getSlideOrigianlHeight() {
        return slideOrigianlHeight;
    }

    public void setSlideOrigianlHeight(int slideOrigianlHeight) {
        this.slideOrigianlHeight = slideOrigianlHeight;
    }
}
