/*
 * Immutable holder: the constructor sets the three public final fields once, does no checking of
 * them, and nothing changes them afterwards.
 */
package app.bridge;

/**
 * Text to speak, with its language tag and speech rate.
 */
public final class Utterance {
    public final String text;
    public final String languageTag;
    public final float rate;

    public Utterance(String text, String languageTag, float rate) {
        this.text = text;
        this.languageTag = languageTag;
        this.rate = rate;
    }
}
