package com.velnora.utils;

import androidx.core.content.FileProvider;

/**
 * Subclasses FileProvider without changes, giving it a class name of its own.
 */
public class GenericFileProvider extends FileProvider {
}
