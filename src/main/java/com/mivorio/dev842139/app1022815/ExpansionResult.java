/*
 * Wraps the expanded URL list as given; the list is neither copied nor checked.
 */
package com.mivorio.dev842139.app1022815;

import java.util.List;

/**
 * The stream URLs that StreamDownloader read out of a playlist link, in their order.
 */
public final class ExpansionResult {
    public final List<String> urls;

    public ExpansionResult(List<String> urls) {
        this.urls = urls;
    }
}
