/*
 * Pairs a title string with an int resId value.
 */
package net.brinotec.wp_iptv.model;

public class Wallpaper {
    public String title;
    public int resId;

    public Wallpaper(String title, int resId)
    {
        this.title= title;
        this.resId = resId;
    }
}
