package de.zennedex.screenittrial.imgurupload.imgurmodel;

import java.io.File;

/**
 * Das Bild, das hochgeladen werden soll.
 */
public class Upload {
    public File image;
}
