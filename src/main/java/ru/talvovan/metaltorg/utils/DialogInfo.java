package ru.talvovan.metaltorg.utils;

/**
 * What DialogActivity shows: a title, a text and the kind of the dialog (0 is a plain message).
 */
public class DialogInfo {

    public String title;
    public String text;
    public int type;

    public DialogInfo(String title, String text, int type) {
        this.title = title;
        this.text = text;
        this.type = type;
    }
}
