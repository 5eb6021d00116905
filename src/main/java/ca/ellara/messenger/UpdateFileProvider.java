package ca.ellara.messenger;

import unnamed.zk0;

// A distinct provider subclass; the base class supplies all behaviour.
public final class UpdateFileProvider extends zk0 {
}
