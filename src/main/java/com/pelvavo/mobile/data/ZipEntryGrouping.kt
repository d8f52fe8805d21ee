package com.pelvavo.mobile.data

import java.util.zip.ZipEntry

// Groups zip entries by their name with backslashes normalized to forward slashes.
internal class ZipEntryGrouping(private val source: Iterable<ZipEntry>) : Grouping<ZipEntry, String> {
    override fun sourceIterator(): Iterator<ZipEntry> = source.iterator()

    /**
     * Mixed separators, e.g. "a\\b" and "a/b", land in one group.
     */
    override fun keyOf(element: ZipEntry): String = element.name.replace('\\', '/')
}
