/*
 * Subclass of the support-library FileProvider that adds no members of its own.
 */
package com.callerio.blackpinklyricswallpapers;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {
}
