/*
 * Inherits the settings screen from Settingsbildschirm and adds no behavior.
 */
package de.zennedex.screenittrial.activites;

public class SettingsbildschirmApi21 extends Settingsbildschirm {}
