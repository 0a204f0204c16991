/*
 * Registers an empty Capacitor plugin that the bridge exposes as SaveFile.
 */
package com.selbetro.lootsplit;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SaveFile")
public class SaveFilePlugin extends Plugin {}
