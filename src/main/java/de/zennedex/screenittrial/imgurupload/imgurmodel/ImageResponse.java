package de.zennedex.screenittrial.imgurupload.imgurmodel;

/**
 * Antwort des Bild-Uploads, von gson gefuellt. Nur Link und Loeschhash werden gebraucht.
 */
public class ImageResponse {

    public UploadedImage data;

    public static class UploadedImage {
        public String link;
        public String deletehash;
    }
}
