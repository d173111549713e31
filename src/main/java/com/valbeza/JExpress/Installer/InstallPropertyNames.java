package com.valbeza.JExpress.Installer;

/**
 * Property names of the installer. The updater reads none of them by name.
 */
public interface InstallPropertyNames {
}
