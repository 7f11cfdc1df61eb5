/*
 * One item in a rotating display: either an ImageFile with a link, or a Drawable logo. Each item
 * has a seconds value and a counter of how often it was shown, which callers raise with incShown
 * and clear with resetShown.
 */
package pt.pritedor.unicorn.objects;

import android.graphics.drawable.Drawable;

import pt.pritedor.unicorn.services.ImageFile;

public class PubImage {

    private ImageFile image;
    private int seconds;
    private int shown;
    private Drawable logo;
    private String link;

    public PubImage(ImageFile image, int seconds, String link) {
        this.image = image;
        this.seconds = seconds;
        shown=0;
        this.link=link;
    }

    /**
     * A logo item has no image or link, so both stay null.
     */
    public PubImage(Drawable logo, int seconds) {
        this.logo = logo;
        this.seconds = seconds;
        shown=0;
    }

    /**
     * A logo item has no ImageFile, so it counts as loaded at once; otherwise the answer is the
     * image's own loaded state.
     */
    public boolean isLoaded(){
        if(this.image==null){
            return true;
        } else {
            return image.isLoaded();
        }
    }

    public void incShown() {
        this.shown++;
    }
    public void resetShown(){
        this.shown=0;
    }

    public ImageFile getImage() {
        return image;
    }

    public void setImage(ImageFile image) {
        this.image = image;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public int getShown() {
        return shown;
    }

    public void setShown(int shown) {
        this.shown = shown;
    }

    public Drawable getLogo() {
        return logo;
    }

    public void setLogo(Drawable logo) {
        this.logo = logo;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
