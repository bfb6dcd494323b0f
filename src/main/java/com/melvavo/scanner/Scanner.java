/*
 * Contract for computing a result of type T from both contexts.
 */
package com.melvavo.scanner;

import com.melvavo.core.ModpackContext;
import com.melvavo.core.ScanContext;

public interface Scanner<T> {
    T scan(ModpackContext context, ScanContext scanContext);
}
