package com.pellerio.gptimage2;

/**
 * Options of the main form: the item string a spinner holds is the key, label is what is shown.
 */
final class Catalog {
    static final class Option {
        final String label;

        Option(String label) {
            this.label = label;
        }
    }
}
