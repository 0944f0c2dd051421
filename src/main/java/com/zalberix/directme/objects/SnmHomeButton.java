/*
 * Wraps an inflated home-screen tile: an image button with two labelled lines of text, where each
 * line's subtext colour shows a true or false status. Callers fill in the texts and statuses
 * through the setters. Each status change recolours that line's subtext and then re-checks the
 * button, which is enabled only while the second line's status is true. The name is a plain tag
 * that the button adapter matches when looking a tile up.
 */
package com.zalberix.directme.objects;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalberix.directme.R;

public class SnmHomeButton {
    private RelativeLayout layout;
    private ImageButton button;
    private TextView firstLineText, firstLineSubtext, secondLineText, secondLineSubtext;
    private boolean firstLineStatus, secondLineStatus;
    private int statusTrueColor, statusFalseColor;
    private String name;
    public SnmHomeButton(LayoutInflater inflater, ViewGroup container) {
        // The layout is inflated without attaching it to the container, so the caller must add
        // getButtonLayout() itself, as the adapter does.
        layout = (RelativeLayout) inflater.inflate(R.layout.view_btn_home, container, false);
        button = (ImageButton) layout.findViewById(R.id.view_btn_home_img_btn);
        firstLineText = (TextView) layout.findViewById(R.id.view_btn_home_first_line_text);
        firstLineSubtext = (TextView) layout.findViewById(R.id.view_btn_home_first_line_subtext);
        secondLineText = (TextView) layout.findViewById(R.id.view_btn_home_second_line_text);
        secondLineSubtext = (TextView) layout.findViewById(R.id.view_btn_home_second_line_subtext);
        // Resources.getColor(int, Theme) exists only from API 23 (M), so older devices use the
        // one-argument form; passing a null theme gives the same colour.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            statusTrueColor = inflater.getContext().getResources().getColor(R.color.view_btn_home_text_status_true);
            statusFalseColor = inflater.getContext().getResources().getColor(R.color.view_btn_home_text_status_false);
        } else {
            statusTrueColor = inflater.getContext().getResources().getColor(R.color.view_btn_home_text_status_true, null);
            statusFalseColor = inflater.getContext().getResources().getColor(R.color.view_btn_home_text_status_false, null);
        }
        // Running both status setters here sets the starting subtext colours and leaves the button
        // disabled, with its disabled background, until the second line turns true.
        setFirstLineStatus(false);
        setSecondLineStatus(false);
    }
    public RelativeLayout getButtonLayout() {return this.layout;}
    public void setImgRes(int res) {this.button.setImageResource(res);}
    public void setFirstLine(String title, String subtext) {
        // A colon is appended to every title, so "GPS" shows as "GPS:", while the subtext is shown
        // exactly as given.
        this.firstLineText.setText(title + ":");
        this.firstLineSubtext.setText(subtext);
    }
    public void setSecondLine(String title, String subtext) {
        this.secondLineText.setText(title + ":");
        this.secondLineSubtext.setText(subtext);
    }
    public void setFirstLineText(String title) {
        this.firstLineText.setText(title + ":");
    }
    public void setFirstLineSubtext(String subtext) {
        this.firstLineSubtext.setText(subtext);
    }
    public void setSecondLineText(String title) {
        this.secondLineText.setText(title + ":");
    }
    public void setSecondLineSubtext(String subtext) {
        this.secondLineSubtext.setText(subtext);
    }
    public void setFirstLineStatus(boolean status) {
        this.firstLineSubtext.setTextColor(status ? statusTrueColor : statusFalseColor);
        this.firstLineStatus = status;
        checkBtnStatus();
    }
    public void setSecondLineStatus(boolean status) {
        this.secondLineSubtext.setTextColor(status ? statusTrueColor : statusFalseColor);
        this.secondLineStatus = status;
        checkBtnStatus();
    }
    public boolean getFirstLineStatus() {return this.firstLineStatus;}
    public boolean getSecondLineStatus() {return this.secondLineStatus;}
    public void setName(String name) {this.name = name;}
    public String getName() {return this.name;}
    /**
     * Only the second line's status decides the enabled state and background; the first line's
     * status affects just its own subtext colour.
     */
    private void checkBtnStatus() {
        if (this.secondLineStatus) {
            // The background and the enabled flag change together, so the look always matches
            // whether clicks are accepted.
            this.button.setBackgroundResource(R.drawable.view_btn_home_img_btn_background_enabled);
            this.button.setEnabled(true);
        } else {
            this.button.setBackgroundResource(R.drawable.view_btn_home_img_btn_background_disabled);
            this.button.setEnabled(false);
        }
    }
    public void setButtonOnClickListener(View.OnClickListener listener) {this.button.setOnClickListener(listener);}
}
