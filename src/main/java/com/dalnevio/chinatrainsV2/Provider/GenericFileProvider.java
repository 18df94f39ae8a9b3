/*
 * FileProvider subclass with no added members; every behaviour is inherited.
 */
package com.dalnevio.chinatrainsV2.Provider;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
