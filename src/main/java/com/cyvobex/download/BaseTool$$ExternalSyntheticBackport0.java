/*
 * Declares an empty final class with no fields, methods or constructor.
 */
package com.cyvobex.download;

public final class BaseTool$$ExternalSyntheticBackport0 {
}
