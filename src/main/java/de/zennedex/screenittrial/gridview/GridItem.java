/*
 * Plain data holder for one gallery entry; every field is null until its setter runs, and
 * GridViewAdapter reads the title and the image file.
 */
package de.zennedex.screenittrial.gridview;

import java.io.File;

/**
 * Ein Bild der Galerie: Dateiname, Datei und Verzeichnis.
 */
public class GridItem {

    private String Title;
    private File Image;
    private String Directory;

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        this.Title = title;
    }

    public File getImage() {
        return Image;
    }

    public void setImage(File image) {
        this.Image = image;
    }

    public String getDirectory() {
        return Directory;
    }

    public void setDirectory(String directory) {
        this.Directory = directory;
    }
}
