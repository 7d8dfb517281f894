/*
 * Empty final class with no fields, methods or behaviour of its own.
 */
package com.mivorio.dev449071.app469452;

public final class Placeholder {
}
