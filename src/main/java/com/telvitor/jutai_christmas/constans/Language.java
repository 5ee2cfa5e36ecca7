/*
 * Four app languages, each of which shows its own name written in that language when turned into a
 * String.
 */
package com.telvitor.jutai_christmas.constans;

/**
 * <p>ClassName:Language</p>
 * <p>语言</p>
 */
public enum Language {
    English {
        @Override
        public String toString() {
            return "English";
        }
    }, French {
        @Override
        public String toString() {
            return "Français";
        }
    }, German {
        @Override
        public String toString() {
            return "Deutsch";
        }
    }, Swedish {
        @Override
        public String toString() {
            return "Svenska";
        }
    };

    /**
     * Shared string constant kept alongside the language values.
     */
    public static final String Key = "com.telvitor.jutai_christmas.Language";
}
