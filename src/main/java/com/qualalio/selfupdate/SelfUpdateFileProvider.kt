/*
 * Dedicated FileProvider subclass that serves downloaded update files to the installer.
 */
package com.qualalio.selfupdate

import androidx.core.content.FileProvider

class SelfUpdateFileProvider : FileProvider()
