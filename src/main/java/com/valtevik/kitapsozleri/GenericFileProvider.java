/*
 * A FileProvider subclass that adds nothing, giving the app its own provider class.
 */
package com.valtevik.kitapsozleri;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
