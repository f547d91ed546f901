package de.zennedex.screenittrial.StaticContent;

/**
 * Gemeinsamer Zustand der Bildschirme und Services, nur solange der Prozess lebt.
 */
public class StaticListener {

    public static boolean StartAktiv = false; // Start wurde im Menue angefordert
    public static boolean insetup = false; // Geraetetest der Einfuehrung laeuft
    public static boolean detectfehler = false;

    public static String fullimagepath; // Bild der letzten Benachrichtigung
    public static String lastFileinEditor;
    public static String lastShareandSaveimage;
    public static String lastmediaprojectionimage;

    public static long lastobserverimagetime = 0; // Zeit des letzten Bildes vom Observer
}
