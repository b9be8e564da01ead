// Stand-in for the old Places SDK client (not served here): the kind of place a search asks for.
package com.google.android.libraries.places.api.model;

public enum TypeFilter {
    ADDRESS
}
