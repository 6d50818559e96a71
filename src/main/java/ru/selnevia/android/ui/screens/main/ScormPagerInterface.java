/*
 * Lets a hosted page ask its container to switch to another pager page by index.
 */
package ru.selnevia.android.ui.screens.main;

public interface ScormPagerInterface {
    void openPage(int item);
}
