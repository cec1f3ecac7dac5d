/*
 * Base for readers that dispatch on an integer id. map stores one reader per id in a SparseArray,
 * and mapping an id again replaces the earlier reader. findReader returns the mapped reader or a
 * default one, and unless a subclass supplies its own default, unmapped ids have their remaining
 * bytes skipped.
 */
package com.cylatra.kernel.icq;

import android.util.SparseArray;

import org.jetbrains.annotations.NotNull;

public abstract class IntermappedReader implements RawReader {

    private final SparseArray<RawReader> readers = new SparseArray<RawReader>();

    @NotNull
    private RawReader defaultReader = new RawReader() {
        @Override
        public void read(IcqDataSource source) {
            source.skip(source.available());
        }
    };

    protected IntermappedReader(@NotNull RawReader defaultReader) {
        this.defaultReader = defaultReader;
    }

    protected IntermappedReader() {
    }

    protected void map(int id, RawReader reader) {
        readers.put(id, reader);
    }

    protected RawReader findReader(int id) {
        RawReader result = readers.get(id);
        return (result != null) ? result : defaultReader;
    }
}
