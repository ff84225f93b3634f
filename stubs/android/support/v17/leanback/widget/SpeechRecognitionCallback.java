// Stand-in for the leanback library (served by no registry): starts speech recognition for a
// search screen that does it itself.
package android.support.v17.leanback.widget;

public interface SpeechRecognitionCallback {
    void recognizeSpeech();
}
