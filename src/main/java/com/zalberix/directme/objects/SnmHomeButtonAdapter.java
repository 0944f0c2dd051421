/*
 * Creates home buttons one by one, shows each in the shared container in the order added, and
 * keeps them so a button can later be found by its name.
 */
package com.zalberix.directme.objects;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;

public class SnmHomeButtonAdapter {
    private LayoutInflater layoutInflater;
    private ViewGroup container;
    private ArrayList<SnmHomeButton> btnList;
    public SnmHomeButtonAdapter(LayoutInflater layoutInflater, ViewGroup container) {
        this.layoutInflater = layoutInflater;
        this.container = container;
        this.btnList = new ArrayList<>();
    }
    /**
     * Every call inflates a new tile, even when the name is already in the list.
     */
    public void addButton(String name) {
        SnmHomeButton button = new SnmHomeButton(this.layoutInflater, this.container);
        button.setName(name);
        this.btnList.add(button);
        this.container.addView(button.getButtonLayout());
    }
    /**
     * This is a linear search: with duplicate names the first one added wins, and null comes back
     * when none matches.
     */
    public SnmHomeButton getButtonByName(String name) {
        for (SnmHomeButton button : this.btnList)
            if (button.getName().equals(name))
                return button;
        return null;
    }
}
