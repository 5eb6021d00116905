package ca.ellara.messenger;

import androidx.core.content.FileProvider;

// A distinct provider subclass; the base class supplies all behaviour.
public final class UpdateFileProvider extends FileProvider {
}
