/*
 * Builds spoken sentences about times, paces, distances and plan status, and speaks them through
 * an Android TextToSpeech engine. Each public speak method picks a string resource by unit system
 * and short or full form, fills it with text from the format helpers (which read resource id sets
 * loaded in the constructor), and hands the result to speak(). Until the engine's init callback
 * runs, speak() queues text in pendingQueue; onInit then drains that queue and marks the engine
 * ready, or marks it failed. A progress listener requests audio focus when an utterance starts and
 * releases it when the latest utterance ends, and most steps are written to an optional track log.
 * Numbers are spelled out as Polish words when the speech locale is Polish and printed as digits
 * otherwise.
 */
package com.eltato.pacecontrol;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.TypedValue;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class SpeechFeedback extends LocaleResources {
    /**
     * Callbacks raised from onInit: onGoogleTtsMissing when the installed engine list lacks the
     * package named in the constructor, onLocaleUnavailable and onEmbeddedVoiceMissing only when
     * that package is present, and onInitFailed when the init status is not SUCCESS.
     */
    public interface SpeechListener {
        void onLocaleUnavailable(Locale missingLocale);
        void onEmbeddedVoiceMissing(Locale missingLocale);
        void onInitFailed();
        void onGoogleTtsMissing();
    }

    private final SpeechListener listener;
    private volatile TextToSpeech tts;
    /**
     * Holds ENGINE_INITIALIZING, ENGINE_READY or ENGINE_FAILED. It starts at INITIALIZING and is
     * changed only in onInit, so speak() and isReady() can read it outside the lock.
     */
    private volatile int engineState;
    /**
     * Text handed to speak() before the engine is ready. It is touched only under the
     * SpeechFeedback lock, and once onInit empties it and leaves INITIALIZING, speak() stops
     * adding to it.
     */
    private Deque<String> pendingQueue;
    /**
     * Selects audio focus handling: 0 requests transient focus that lets other audio duck, 1
     * requests plain transient focus, and 2 skips focus requests altogether. The constructor sets
     * 3.
     */
    private volatile int speechMode;
    private volatile AudioManager audioManager;
    /**
     * Id of the most recently submitted utterance. Only its onDone or onError releases audio
     * focus, so earlier queued utterances finishing do not drop focus while later ones still play.
     */
    private volatile String currentUtteranceId;
    /**
     * Source of utterance ids: each speakUtterance call turns the current value into a string and
     * then increments it.
     */
    private int utteranceCounter;
    /**
     * Parameter map reused for every engine call. The stream and embedded synthesis entries are
     * set once in the constructor, and the utterance id entry is overwritten before each speak.
     */
    private final HashMap<String, String> speakParams;
    /**
     * Optional sink for diagnostic lines; null disables logging. It is set through setTrackLog and
     * read mostly under the lock.
     */
    private TrackLogWriter logger;

    private final NumberFormat integerFormat;
    /**
     * Prints at least two digits, so 5 becomes 05; used for padded minutes and seconds when
     * numbers are not spelled out.
     */
    private final NumberFormat paddedFormat;
    /**
     * True when the parsed speech locale's language is pl, which switches numberToWords to
     * spelled-out words for values 0 to 1999.
     */
    private final boolean isPolish;

    /**
     * Locale number format with at most two fraction digits, rounding half up; it prints
     * fractional miles such as 2.35.
     */
    private final NumberFormat decimalFormat;

    // String and plural resource ids read from a typed array: hours, minutes and seconds
    // quantities and the formats combining them, each in a full and a short variant
    private static class TimeResourceIds {
        public final int hoursId, minutesId, secondsId,
                hoursMinutesSecondsId, minutesSecondsId, secondsOnlyId,
                hoursShortId, minutesShortId, secondsShortId,
                hoursMinutesSecondsShortId, minutesSecondsShortId, secondsOnlyShortId;

        /**
         * resId is read without resolving references, so outValue.data holds the id of the typed
         * array it points to. The twelve entries are then read by fixed position, and any missing
         * entry becomes -1.
         */
        public TimeResourceIds(Context context, int resId) {
            TypedValue outValue = new TypedValue();
            context.getResources().getValue(resId, outValue, false);

            TypedArray timeIds = context.getResources().obtainTypedArray(outValue.data);
            try {
                hoursId = timeIds.getResourceId(0, -1);
                minutesId = timeIds.getResourceId(1, -1);
                secondsId = timeIds.getResourceId(2, -1);
                hoursMinutesSecondsId = timeIds.getResourceId(3, -1);
                minutesSecondsId = timeIds.getResourceId(4, -1);
                secondsOnlyId = timeIds.getResourceId(5, -1);
                hoursShortId = timeIds.getResourceId(6, -1);
                minutesShortId = timeIds.getResourceId(7, -1);
                secondsShortId = timeIds.getResourceId(8, -1);
                hoursMinutesSecondsShortId = timeIds.getResourceId(9, -1);
                minutesSecondsShortId = timeIds.getResourceId(10, -1);
                secondsOnlyShortId = timeIds.getResourceId(11, -1);
            } finally {
                // Recycled in finally, so the typed array is released even if reading an entry
                // throws.
                timeIds.recycle();
            }
        }
    }

    /**
     * One id set per kind of announcement, each loaded from its own array. All of them follow the
     * position layout that formatTimeParts reads.
     */
    private final TimeResourceIds currentPaceTimeIds;
    private final TimeResourceIds planPaceTimeIds;
    private final TimeResourceIds predictTimeIds;
    private final TimeResourceIds planTimeIds;
    private final TimeResourceIds distanceTimeIds;
    private final TimeResourceIds lastLapTimeIds;
    private final TimeResourceIds reachedTimeIds;

    /**
     * Words for 1 to 19, indexed by value minus one. This table and the next two differ only at
     * indices 0 and 1, which hold the forms of one and two; NUMBER_WORDS_BY_GENDER chooses among
     * them by variant.
     */
    private static final String[] ONES_MASC_TEENS = {
        " jeden",
        " dwa",
        " trzy",
        " cztery",
        " pięć",
        " sześć",
        " siedem",
        " osiem",
        " dziewięć",
        " dziesięć",
        " jedenaście",
        " dwanaście",
        " trzynaście",
        " czternaście",
        " piętnaście",
        " szesnaście",
        " siedemnaście",
        " osiemnaście",
        " dziewiętnaście"
    };

    private static final String[] ONES_FEM_TEENS = {
        " jedna",
        " dwie",
        " trzy",
        " cztery",
        " pięć",
        " sześć",
        " siedem",
        " osiem",
        " dziewięć",
        " dziesięć",
        " jedenaście",
        " dwanaście",
        " trzynaście",
        " czternaście",
        " piętnaście",
        " szesnaście",
        " siedemnaście",
        " osiemnaście",
        " dziewiętnaście"
    };

    private static final String[] ONES_INSTR_TEENS = {
        " jedną",
        " dwie",
        " trzy",
        " cztery",
        " pięć",
        " sześć",
        " siedem",
        " osiem",
        " dziewięć",
        " dziesięć",
        " jedenaście",
        " dwanaście",
        " trzynaście",
        " czternaście",
        " piętnaście",
        " szesnaście",
        " siedemnaście",
        " osiemnaście",
        " dziewiętnaście"
    };

    /**
     * Ones digit that follows a tens word (21 to 99) for variants 1 and 2. Variant 0 uses
     * ONES_MASC_TEENS here instead, so 22 ends in dwa under variant 0 and in dwie under variants 1
     * and 2.
     */
    private static final String[] ONES_PLAIN = {
        " jeden",
        " dwie",
        " trzy",
        " cztery",
        " pięć",
        " sześć",
        " siedem",
        " osiem",
        " dziewięć"
    };

    /**
     * Indexed by the tens digit minus two, because 10 to 19 come from the teens tables.
     */
    private static final String[] TENS_WORDS = {
        " dwadzieścia",
        " trzydzieści",
        " czterdzieści",
        " pięćdziesiąt",
        " sześćdziesiąt",
        " siedemdziesiąt",
        " osiemdziesiąt",
        " dziewięćdziesiąt"
    };

    /**
     * Indexed by the hundreds digit minus one.
     */
    private static final String[] HUNDREDS_WORDS = {
        " sto",
        " dwieście",
        " trzysta",
        " czterysta",
        " pięćset",
        " sześćset",
        " siedemset",
        " osiemset",
        " dziewięćset"
    };

    /**
     * Indexed by numberToWords's variant (0, 1 or 2) for values 1 to 19 that remain after hundreds
     * are removed.
     */
    private static final String[][] NUMBER_WORDS_BY_GENDER = {
        ONES_MASC_TEENS,
        ONES_FEM_TEENS,
        ONES_INSTR_TEENS
    };

    /**
     * Indexed by variant for the ones digit after a tens word.
     */
    private static final String[][] NUMBER_WORDS_BY_VARIANT = {
        ONES_MASC_TEENS,
        ONES_PLAIN,
        ONES_PLAIN
    };

    // String and plural resource ids read from a typed array: kilometres and metres
    // quantities and the formats combining them, each in a full and a short variant
    private static class DistanceResourceIds {
        public final int kilometersId, metresId, kilometersMetresId, metresOnlyId,
                kilometersShortId, metresShortId, kilometersMetresShortId, metresOnlyShortId;

        /**
         * Uses the same indirection as TimeResourceIds: the value at resId names a typed array
         * whose eight entries are read by position, with -1 for missing ones.
         */
        public DistanceResourceIds(Context context, int resId) {
            TypedValue outValue = new TypedValue();
            context.getResources().getValue(resId, outValue, false);

            TypedArray distanceIds = context.getResources().obtainTypedArray(outValue.data);
            try {
                kilometersId = distanceIds.getResourceId(0, -1);
                metresId = distanceIds.getResourceId(1, -1);
                kilometersMetresId = distanceIds.getResourceId(2, -1);
                metresOnlyId = distanceIds.getResourceId(3, -1);
                kilometersShortId = distanceIds.getResourceId(4, -1);
                metresShortId = distanceIds.getResourceId(5, -1);
                kilometersMetresShortId = distanceIds.getResourceId(6, -1);
                metresOnlyShortId = distanceIds.getResourceId(7, -1);
            } finally {
                distanceIds.recycle();
            }
        }
    }

    private final DistanceResourceIds distanceIds;

    /**
     * Manages audio focus around the engine's utterances. audioFocusGranted is read and written
     * only under the SpeechFeedback lock, which it shares with the focus callback, onStart and
     * finishUtterance.
     */
    private final UtteranceProgressListener progressListener = new UtteranceProgressListener() {
        boolean audioFocusGranted = false;

        // The same listener object is passed to every focus request and abandon call, so each
        // abandon releases the focus that onStart requested.
        AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // Speech mode 2 does not manage audio focus
                if (speechMode == 2)
                    return;

                synchronized (SpeechFeedback.this) {
                    // A gain that arrives while the flag is false, for example after a loss has
                    // already stopped speech, is given straight back by abandoning focus. A gain
                    // while focus is held is only logged.
                    if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        if (audioFocusGranted) {
                            if (logger != null)
                                logger.write("SpeechAudioFocusChange\t" +
                                        String.valueOf(focusChange) + '\t' +
                                        String.valueOf(audioFocusGranted) + '\n');
                        } else {
                            int result =
                                    audioManager.abandonAudioFocus(focusListener);

                            if (logger != null)
                                logger.write("SpeechAudioFocusChange\t" +
                                        String.valueOf(focusChange) + '\t' +
                                        String.valueOf(audioFocusGranted) + '\t' +
                                        String.valueOf(result) + '\n');
                        }
                    } else {
                        // Any change other than a gain is treated as a loss: the engine is stopped
                        // and the flag cleared, so the next onStart requests focus again.
                        if (logger != null)
                            logger.write("SpeechAudioFocusChange\t" +
                                    String.valueOf(focusChange) + '\n');

                        tts.stop();
                        audioFocusGranted = false;
                    }
                }
            }
        };

        // Shared by completion and error. Only the utterance whose id matches currentUtteranceId
        // clears that id and abandons focus; any other id is only logged. In speech mode 2 without
        // held focus it returns before abandoning or logging.
        private void finishUtterance(String utteranceId, boolean error) {
            synchronized (SpeechFeedback.this) {
                if (utteranceId.equals(currentUtteranceId)) {
                    currentUtteranceId = null;

                    if (!audioFocusGranted && speechMode == 2)
                        return;

                    // In modes other than 2 the abandon call is made even when focus was never
                    // granted.
                    int result  = audioManager.abandonAudioFocus(focusListener);
                    audioFocusGranted = false;

                    if (logger != null)
                        logger.write("SpeechFinished\t" +
                                String.valueOf(error) + '\t' +
                                utteranceId + '\t' +
                                String.valueOf(audioFocusGranted) + '\t' +
                                String.valueOf(result) + '\n');
                } else {
                    if (logger != null)
                        logger.write("SpeechFinished\t" +
                                String.valueOf(error) + '\t' +
                                utteranceId + '\n');
                }
            }
        }

        @Override
        public void onStart(String utteranceId) {
            // Mode 2 leaves audio focus alone, so no request or log is made here.
            if (speechMode == 2)
                return;

            synchronized (SpeechFeedback.this) {
                // Focus is requested only when not already held, so a run of consecutive
                // utterances keeps one grant, and later starts in the run are only logged.
                if (!audioFocusGranted) {
                    // Indexed by speechMode: 0 lets other audio duck, while 1 asks for transient
                    // focus without ducking.
                    final int[] audioFocusType = {
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                    };

                    int result = audioManager.requestAudioFocus(focusListener,
                            AudioManager.STREAM_MUSIC,
                            audioFocusType[speechMode]);
                    if (logger != null)
                        logger.write("SpeechStart\t" +
                                utteranceId + '\t' +
                                String.valueOf(audioFocusGranted) + '\t' +
                                String.valueOf(result) + '\n');

                    // If the request is refused, the engine is stopped instead of speaking over
                    // other audio, which also discards its queued utterances.
                    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        audioFocusGranted = true;
                    } else {
                        tts.stop();
                    }
                } else {
                    if (logger != null)
                        logger.write("SpeechStart\t" +
                                utteranceId + '\t' +
                                String.valueOf(audioFocusGranted) + '\n');
                }
            }
        }

        @Override
        public void onDone(String utteranceId) {
            finishUtterance(utteranceId, false);
        }

        @Override
        public void onError(String utteranceId) {
            finishUtterance(utteranceId, true);
        }
    };

    /**
     * Runs when the engine finishes initializing. It ends with the engine either READY with queued
     * text spoken, or FAILED.
     */
    private final TextToSpeech.OnInitListener initListener = new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS) {
                // Looks for the engine package requested in the constructor. Its absence is
                // reported to the listener but does not stop initialization.
                List<TextToSpeech.EngineInfo> engines = tts.getEngines();

                boolean googleTtsAvailable = false;
                for (TextToSpeech.EngineInfo info: engines) {
                    if (info.name.equals("com.google.android.tts")) {
                        googleTtsAvailable = true;
                        break;
                    }
                }

                if (!googleTtsAvailable && listener != null)
                    listener.onGoogleTtsMissing();

                Locale locale = getLocale();
                int langMatch = tts.isLanguageAvailable(locale);

                // Any of the three available results counts as a match. Missing voice data or an
                // unsupported language goes to the else branch and ends in ENGINE_FAILED.
                if (langMatch == TextToSpeech.LANG_AVAILABLE ||
                    langMatch == TextToSpeech.LANG_COUNTRY_AVAILABLE ||
                    langMatch == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {

                    tts.setLanguage(locale);

                    // Reported only when that engine package is present and the locale does not
                    // list embedded synthesis; speech continues either way.
                    if (googleTtsAvailable &&
                        !tts.getFeatures(locale).contains(
                                TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS)) {

                        if (listener != null)
                            listener.onEmbeddedVoiceMissing(tts.getLanguage());
                    }

                    // The progress listener is attached before queued text is spoken, so those
                    // utterances also request and release audio focus.
                    tts.setOnUtteranceProgressListener(progressListener);

                    // Items are taken one at a time in arrival order and spoken with QUEUE_ADD.
                    // Any flush requested during initialization has already been applied to the
                    // queue, so it does not cut off the items after it.
                    for (;;) {
                        String utterance;
                        synchronized (SpeechFeedback.this) {
                            // This synchronization ensures no utterances are added
                            // to pendingQueue after having emptied it and changed engineState
                            // to ENGINE_READY. The same synchronized check is in speak().
                            utterance = pendingQueue.pollFirst();
                            if (utterance == null) {
                                engineState = ENGINE_READY;
                                break;
                            }
                        }

                        speakUtterance(TextToSpeech.QUEUE_ADD, utterance);
                    }

                    synchronized (SpeechFeedback.this) {
                        if (logger != null)
                            logger.write("SpeechInit\t" +
                                    String.valueOf(status) + '\t' +
                                    String.valueOf(langMatch) + '\t' +
                                    tts.getLanguage().toString() + '\n');
                    }
                    // Returning here skips the FAILED assignment below, so only this path leaves
                    // the engine READY.
                    return;
                } else {
                    // onLocaleUnavailable is raised only when the engine package is present.
                    if (googleTtsAvailable && listener != null)
                        listener.onLocaleUnavailable(locale);

                    synchronized (SpeechFeedback.this) {
                        if (logger != null)
                            logger.write("SpeechInit\t" +
                                    String.valueOf(status) + '\t' +
                                    String.valueOf(langMatch) + '\t' +
                                    locale.toString() + '\n');
                    }
                }
            } else {
                if (listener != null)
                    listener.onInitFailed();

                if (logger != null)
                    logger.write("SpeechInit\t" +
                            String.valueOf(status) + '\n');
            }

            // Reached on init failure or an unavailable language. From then on speak() only logs
            // and returns ERROR.
            engineState = ENGINE_FAILED;
        }
    };

    /**
     * Assigns a fresh id and records it as currentUtteranceId before calling the engine, so
     * callbacks for this utterance find a matching id. It returns the engine's speak result
     * unchanged.
     */
    private int speakUtterance(int queueMode, String value) {
        // Called from initListener while draining pendingQueue and from speak()
        // once engineState == ENGINE_READY
        String utteranceId = String.valueOf(utteranceCounter++);
        synchronized (SpeechFeedback.this) {
            currentUtteranceId = utteranceId;
        }

        speakParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
        int result = tts.speak(value, queueMode, speakParams);

        synchronized (SpeechFeedback.this) {
            if (logger != null)
                logger.write("Speak\t" + value + '\t' + String.valueOf(engineState) + '\t' +
                        utteranceId + '\t' +
                        String.valueOf(result) + '\n');
        }

        return result;
    }

    /**
     * The spoken number uses variant 0, and km also chooses the plural form of the unit.
     */
    private String formatKilometers(int km, boolean shortFormat) {
        return getQuantityString(shortFormat ? distanceIds.kilometersShortId : distanceIds.kilometersId,
                km, numberToWords(km, 0, false, false));
    }

    /**
     * value divided by 1000 is the spoken mile count, rounded first to hundredths. 2996 gives 300
     * hundredths, a whole 3, spoken through formatMiles. 2350 gives 235 and is spoken as the
     * decimal 2.35 through speech_mi_fraction.
     */
    private String formatMilesFraction(float value) {
        int roundedHundredths = Math.round(value / 10);
        int mi = roundedHundredths / 100;
        if (roundedHundredths % 100 == 0)
            return formatMiles(mi);

        return getFormattedString(R.string.speech_mi_fraction, decimalFormat.format(value / 1000.0));
    }

    /**
     * Uses variant 1 for the spelled-out number.
     */
    private String formatMiles(int mi) {
        return getQuantityString(R.plurals.speech_mi, mi, numberToWords(mi, 1, false, false));
    }

    // Polish words are produced only for values from 0 to 1999; other values and
    // other languages are formatted as digits
    private String numberToWords(int value, int variant, boolean leadingZero, boolean omitSingleOne) {
        // variant picks the forms of one and two, alone and after tens. leadingZero adds zero
        // below 10 (or pads to two digits). omitSingleOne returns an empty string for a lone 1, so
        // the unit word alone carries it. Trace 1234 with variant 0: tysiąc, then 234 gives
        // dwieście, 34 gives trzydzieści, and the ones digit 4 gives cztery.
        if (isPolish && value >= 0 && value <= 1999) {
            StringBuilder builder = new StringBuilder(40);

            // Gives zero pięć for 5. For 0 this and the next branch both append, giving zero zero.
            if (leadingZero && value < 10) {
                builder.append(" zero");
            }

            if (value == 0) {
                builder.append(" zero");
            } else {
                // At most one thousand can occur, since values stop at 1999.
                if (value / 1000 > 0) {
                    builder.append(" tysiąc");
                    value -= 1000;
                }

                int hundreds = value / 100;
                if (hundreds > 0) {
                    builder.append(HUNDREDS_WORDS[hundreds - 1]);
                    value %= 100;
                }

                // Covers 20 to 99 after hundreds are removed; an exact ten such as 40 adds no ones
                // word.
                if (value > 19) {
                    int tens = value / 10;
                    builder.append(TENS_WORDS[tens - 2]);
                    int ones = value % 10;
                    if (ones > 0)
                        builder.append(NUMBER_WORDS_BY_VARIANT[variant][ones - 1]);
                } else if (value > 0) {
                    // Applies only when nothing precedes the one, so 101 still speaks it.
                    if (value == 1 && omitSingleOne && builder.length() == 0)
                        return "";

                    builder.append(NUMBER_WORDS_BY_GENDER[variant][value - 1]);
                }
            }
            // Every word carries a leading space; dropping the first character removes the space
            // before the first word.
            return builder.substring(1);
        } else {
            // Non-Polish locales, negative values and values above 1999 are printed as digits in
            // the speech locale's format, with padding to two digits when leadingZero is set.
            if (leadingZero)
                return paddedFormat.format(value);
            else
                return integerFormat.format(value);
        }
    }

    /**
     * The values engineState takes; they also appear as numbers in log lines.
     */
    private static final int ENGINE_INITIALIZING = 0;
    private static final int ENGINE_READY = 1;
    private static final int ENGINE_FAILED = 2;

    /**
     * Read by the focus callbacks at each event, so a change takes effect at the next utterance
     * start or focus change.
     */
    public void setSpeechMode(int speechMode) {
        this.speechMode = speechMode;
    }

    /**
     * Installs or clears the log under the lock and immediately writes the engine state and
     * locale. When the engine is ready it also writes the engine's current language, printed as
     * <null> if absent.
     */
    public void setTrackLog(TrackLogWriter logger) {
        synchronized (SpeechFeedback.this) {
            this.logger = logger;

            if (logger != null) {
                if (engineState == ENGINE_READY) {
                    Locale language = tts.getLanguage();

                    logger.write("SpeechEngine" + '\t' +
                            String.valueOf(engineState) + '\t' +
                            getLocale().toString() + '\t' +
                            (language == null? "<null>" : language.toString()) + '\n');
                } else {
                    logger.write("SpeechEngine" + '\t' +
                            String.valueOf(engineState) + '\t' +
                            getLocale().toString() + '\n');
                }
            }
        }
    }

    /**
     * Applies the parsed locale, builds the number formats, starts the engine with the listener
     * that later sets engineState, and loads every resource id set that the format helpers read.
     */
    public SpeechFeedback(Context context, String locale, SpeechListener listener) {
        this.listener = listener;

        Locale speechLocale = LocaleResources.parseLocale(locale);
        applyLocale(context, speechLocale);

        isPolish = speechLocale.getLanguage().equals("pl");
        speechMode = 3;
        logger = null;

        integerFormat = NumberFormat.getIntegerInstance(speechLocale);
        paddedFormat = NumberFormat.getIntegerInstance(speechLocale);
        paddedFormat.setMinimumIntegerDigits(2);

        decimalFormat = NumberFormat.getNumberInstance(getLocale());
        decimalFormat.setMaximumFractionDigits(2);
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);

        engineState = ENGINE_INITIALIZING;
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        utteranceCounter = 0;

        // Requests the engine by package name; onInit later checks whether that engine is actually
        // installed.
        tts = new TextToSpeech(context, initListener, "com.google.android.tts");

        speakParams = new HashMap<>();
        speakParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
                String.valueOf(AudioManager.STREAM_MUSIC));
        speakParams.put(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS, null);

        // Small initial capacity; ArrayDeque grows if more text arrives before init completes.
        pendingQueue = new ArrayDeque<>(3);

        currentPaceTimeIds = new TimeResourceIds(getContext(), R.array.speech_current_pace_feedback_time_ids);
        planPaceTimeIds = new TimeResourceIds(getContext(), R.array.speech_assistant_plan_pace_time_ids);
        predictTimeIds = new TimeResourceIds(getContext(), R.array.speech_assistant_predict_time_ids);
        planTimeIds = new TimeResourceIds(getContext(), R.array.speech_assistant_plan_time_ids);
        distanceTimeIds = new TimeResourceIds(getContext(), R.array.speech_distance_feedback_time_ids);
        lastLapTimeIds = new TimeResourceIds(getContext(), R.array.speech_last_lap_feedback_time_ids);
        reachedTimeIds = new TimeResourceIds(getContext(), R.array.speech_assistant_distance_reached_time_ids);

        distanceIds = new DistanceResourceIds(getContext(), R.array.speech_assistant_plan_distance_ids);
    }

    public void shutdown() {
        tts.shutdown();
    }

    public int speakResource(int queueMode, int resId) {
        return speak(queueMode, getString(resId));
    }

    public int speakFormatted(int queueMode, int resId, Object... args) {
        return speak(queueMode, getFormattedString(resId, args));
    }

    /**
     * While initializing, the text is queued (QUEUE_FLUSH first clears earlier queued text) and
     * SUCCESS is returned without touching the engine. When ready, it goes to speakUtterance and
     * returns the engine's result. When failed, it is logged and ERROR is returned. The
     * initializing check is locked, so text cannot be queued after onInit has found the queue
     * empty.
     */
    public int speak(int queueMode, String value) {
        synchronized (SpeechFeedback.this) {
            if (engineState == ENGINE_INITIALIZING) {
                if (logger != null)
                    logger.write("Speak\t" + value + '\t' + String.valueOf(engineState) + '\n');

                if (queueMode == TextToSpeech.QUEUE_FLUSH)
                    pendingQueue.clear();

                pendingQueue.addLast(value);
                return TextToSpeech.SUCCESS;
            }
        }

        // engineState leaves INITIALIZING only once, in onInit, so this unlocked read sees READY
        // or FAILED.
        if (engineState == ENGINE_READY) {
            return speakUtterance(queueMode, value);
        } else { // ENGINE_FAILED
            synchronized (SpeechFeedback.this) {
                if (logger != null)
                    logger.write("Speak\t" + value + '\t' + String.valueOf(engineState) + '\n');
            }

            return TextToSpeech.ERROR;
        }
    }

    /**
     * Rounds to whole seconds and uses variant 2 with the distance feedback ids.
     */
    private String formatDistanceTime(long milliseconds, boolean shortFormat) {
        return formatDurationWith(milliseconds,
                distanceTimeIds, 2, shortFormat, false);
    }

    private String formatReachedTime(long milliseconds, boolean shortFormat) {
        return formatDurationWith(milliseconds,
                reachedTimeIds, 2, shortFormat, false);
    }

    /**
     * Splits seconds into hours, minutes and seconds and picks one of three formats. 3725 s gives
     * 1 h 2 min 5 s in the hours form. 125 s gives the minutes-seconds form. 45 s gives seconds
     * only, unless shortFormat and skipZeroMinutes force a zero-minute value.
     */
    private String formatTimeParts(int timeSeconds, TimeResourceIds timeIds,
                                     int variant,
                                     boolean shortFormat, boolean skipZeroMinutes) {
        int hours = timeSeconds / 3600;
        timeSeconds %= 3600;
        int minutes = timeSeconds / 60;
        timeSeconds %= 60;

        String resultText;
        // In full form a lone 1 hour is spelled out empty in Polish, leaving the plural string to
        // say it. In short form minutes and seconds are padded, so 5 becomes 05 or zero pięć.
        if (hours != 0) {
            resultText = getFormattedString(
                shortFormat ? timeIds.hoursMinutesSecondsShortId : timeIds.hoursMinutesSecondsId,
                getQuantityString(shortFormat ? timeIds.hoursShortId : timeIds.hoursId,
                        hours,
                        numberToWords(hours, variant, false, !shortFormat)),
                getQuantityString(shortFormat ? timeIds.minutesShortId : timeIds.minutesId,
                        minutes,
                        numberToWords(minutes, variant, shortFormat, false)),
                getQuantityString(shortFormat ? timeIds.secondsShortId : timeIds.secondsId,
                        timeSeconds,
                        numberToWords(timeSeconds, variant, shortFormat, false))
            );
        } else if (minutes != 0 || (shortFormat && skipZeroMinutes)) {
            // skipZeroMinutes keeps the minutes-seconds form in short form even at zero minutes.
            // Minutes are unpadded here, and only seconds get the short-form padding.
            resultText = getFormattedString(
                shortFormat ? timeIds.minutesSecondsShortId : timeIds.minutesSecondsId,
                getQuantityString(shortFormat ? timeIds.minutesShortId : timeIds.minutesId,
                        minutes,
                        numberToWords(minutes, variant, false, !shortFormat)),
                getQuantityString(shortFormat ? timeIds.secondsShortId : timeIds.secondsId,
                        timeSeconds,
                        numberToWords(timeSeconds, variant, shortFormat, false))
            );
        } else {
            // The quantity always uses the full secondsId, even in short form, and a lone 1 is
            // dropped from the Polish number.
            resultText = getFormattedString(
                shortFormat ? timeIds.secondsOnlyShortId : timeIds.secondsOnlyId,
                getQuantityString(timeIds.secondsId,
                        timeSeconds,
                        numberToWords(timeSeconds, variant, false, true))
            );
        }

        return resultText;
    }

    /**
     * Variant 1 with skipZeroMinutes set, so a short-form pace under a minute still names minutes.
     */
    private String formatCurrentPace(long milliseconds, boolean shortFormat) {
        return formatDurationWith(milliseconds, currentPaceTimeIds, 1, shortFormat, true);
    }

    /**
     * Takes whole seconds directly, without the millisecond rounding of formatDurationWith.
     */
    private String formatPlanTime(int timeSeconds, boolean shortFormat) {
        return formatTimeParts(timeSeconds, planTimeIds, 2, shortFormat, false);
    }

    private String formatDurationWith(long milliseconds, TimeResourceIds idSet, int variant, boolean shortFormat,
                                      boolean skipZeroMinutes) {
        // Rounds to the nearest second, with halves going up: 1499 ms gives 1 and 1500 ms gives 2.
        int timeSeconds = (int)((milliseconds + 500) / 1000);
        return formatTimeParts(timeSeconds, idSet, variant, shortFormat, skipZeroMinutes);
    }

    private String formatPlanPace(long milliseconds, boolean shortFormat) {
        return formatDurationWith(milliseconds, planPaceTimeIds, 1, shortFormat, true);
    }

    private String formatPredictTime(long milliseconds, boolean shortFormat) {
        return formatDurationWith(milliseconds, predictTimeIds, 1, shortFormat, false);
    }

    private String formatLastLapTime(long milliseconds, boolean shortFormat) {
        return formatDurationWith(milliseconds, lastLapTimeIds, 2, shortFormat, false);
    }

    /**
     * value is in metres. shortFormat selects the short resource variants.
     */
    private String formatDistanceValue(float value, DistanceResourceIds ids, boolean shortFormat) {
        int metres;

        if (value < 100)
            metres = Math.round(value);
        else // From 100 m on, rounded to whole tens of metres
            metres = Math.round(value / 10) * 10;

        // Example: 1234.6 m becomes 1230, so 1 km and 230 m. 999.6 m rounds to 1000, leaving 0
        // metres, so only kilometres are spoken.
        int km = metres / 1000;
        metres %= 1000;

        String formattedDistance;
        // Also reached for values under 0.5 m, which are spoken as zero kilometres.
        if (metres == 0) {
            formattedDistance = formatKilometers(km, shortFormat);
        } else if (km != 0)
            formattedDistance = getFormattedString(
                    shortFormat? ids.kilometersMetresShortId : ids.kilometersMetresId,
                    getQuantityString(shortFormat ? ids.kilometersShortId : ids.kilometersId,
                            km, numberToWords(km, 0, false, false)),
                    getQuantityString(shortFormat ? ids.metresShortId : ids.metresId,
                            metres, numberToWords(metres, 0, false, false))
            );
        else
            formattedDistance = getFormattedString(
                    shortFormat? ids.metresOnlyShortId : ids.metresOnlyId,
                    getQuantityString(shortFormat ? ids.metresShortId : ids.metresId,
                            metres, numberToWords(metres, 0, false, false))
            );
        return formattedDistance;
    }

    private String formatDistance(float value, boolean shortFormat) {
        return formatDistanceValue(value, distanceIds, shortFormat);
    }

    /**
     * Both arrays hold pairs for ahead, behind and level, with the short form at the even index
     * and the full form at the odd one. A positive delta uses ahead, a negative one uses behind
     * with the value negated for formatPlanTime, and zero speaks the level string with no time.
     * remoteRace only swaps the array.
     */
    public void speakTimeDifference(int queueMode, int deltaSeconds, boolean shortFormat,
                                boolean remoteRace) {
        int[] planStatusIds = {
            R.string.speech_assistant_plan_ahead_short,
            R.string.speech_assistant_plan_ahead,
            R.string.speech_assistant_plan_behind_short,
            R.string.speech_assistant_plan_behind,
            R.string.speech_assistant_plan_inline_short,
            R.string.speech_assistant_plan_inline
        };

        int[] remoteRaceStatusIds = {
            R.string.speech_assistant_remote_race_ahead_short,
            R.string.speech_assistant_remote_race_ahead,
            R.string.speech_assistant_remote_race_behind_short,
            R.string.speech_assistant_remote_race_behind,
            R.string.speech_assistant_remote_race_inline_short,
            R.string.speech_assistant_remote_race_inline
        };

        int[] statusIds = remoteRace? remoteRaceStatusIds : planStatusIds;
        String statusText;
        if (deltaSeconds > 0) {
            if (shortFormat)
                statusText = getFormattedString(statusIds[0],
                        formatPlanTime(deltaSeconds, true));
            else
                statusText = getFormattedString(statusIds[1],
                        formatPlanTime(deltaSeconds, false));
        } else if (deltaSeconds < 0) {
            if (shortFormat)
                statusText = getFormattedString(statusIds[2],
                        formatPlanTime(-deltaSeconds, true));
            else
                statusText = getFormattedString(statusIds[3],
                        formatPlanTime(-deltaSeconds, false));
        } else {
            if (shortFormat)
                statusText = getString(statusIds[4]);
            else
                statusText = getString(statusIds[5]);
        }

        speak(queueMode, statusText);
    }

    /**
     * measurementSystem picks the lap sentence and measurementSystemForScreens picks the pace
     * unit. When they differ, the value is scaled by 1.609344: from 0 to 1, 300000 ms per km
     * becomes 482803 ms per mile, and the reverse case divides. Nothing is spoken unless the
     * result is positive and below 3599500 ms.
     */
    public void speakPlannedLapTime(int queueMode, long milliseconds, int measurementSystem,
                              int measurementSystemForScreens, boolean shortFormat) {
        if (measurementSystem == 0) {
            if (measurementSystemForScreens == 0) {
                // 3599500 ms is the smallest value that rounds to 3600 s, so a spoken pace always
                // stays below one hour and never uses the hours form.
                if (milliseconds > 0 && milliseconds < 3599500L)
                    speakFormatted(queueMode,
                            shortFormat ?
                                R.string.speech_assistant_plan_lap_km_pace_short :
                                R.string.speech_assistant_plan_lap_km_pace,
                            getFormattedString(shortFormat ?
                                        R.string.speech_assistant_plan_pace_km_short :
                                        R.string.speech_assistant_plan_pace_km,
                                    formatPlanPace(milliseconds, shortFormat)));
            } else {
                milliseconds = (long)(milliseconds * 1.609344);
                if (milliseconds > 0 && milliseconds < 3599500L)
                    speakFormatted(queueMode,
                            shortFormat ?
                                R.string.speech_assistant_plan_lap_km_pace_short :
                                R.string.speech_assistant_plan_lap_km_pace,
                            getFormattedString(shortFormat ?
                                        R.string.speech_assistant_plan_pace_mi_short :
                                        R.string.speech_assistant_plan_pace_mi,
                                    formatPlanPace(milliseconds, shortFormat)));
            }
        } else {
            if (measurementSystemForScreens == 0) {
                milliseconds = (long)(milliseconds / 1.609344);
                if (milliseconds > 0 && milliseconds < 3599500L)
                    speakFormatted(queueMode,
                            shortFormat ?
                                R.string.speech_assistant_plan_lap_mi_pace_short :
                                R.string.speech_assistant_plan_lap_mi_pace,
                            getFormattedString(shortFormat ?
                                        R.string.speech_assistant_plan_pace_km_short :
                                        R.string.speech_assistant_plan_pace_km,
                                    formatPlanPace(milliseconds, shortFormat)));
            } else {
                if (milliseconds > 0 && milliseconds < 3599500L)
                    speakFormatted(queueMode,
                            shortFormat ?
                                R.string.speech_assistant_plan_lap_mi_pace_short :
                                R.string.speech_assistant_plan_lap_mi_pace,
                            getFormattedString(shortFormat ?
                                        R.string.speech_assistant_plan_pace_mi_short :
                                        R.string.speech_assistant_plan_pace_mi,
                                    formatPlanPace(milliseconds, shortFormat)));
            }
        }
    }

    /**
     * For miles the per-km value is scaled to a per-mile value: 360000 ms becomes 579363 ms, which
     * rounds to 579 s, spoken as 9 minutes 39 seconds. currentLap chooses the full-lap sentence,
     * and out-of-range values speak nothing.
     */
    public void speakPace(int queueMode, long milliseconds, int measurementSystem,
                                 boolean currentLap, boolean shortFormat) {
        if (measurementSystem != 0)
            milliseconds = (long)(milliseconds * 1.609344);

        if (milliseconds > 0 && milliseconds < 3599500L) {
            int resId;
            if (shortFormat) {
                if (measurementSystem == 0)
                    resId = currentLap? R.string.speech_current_pace_feedback_km_full_lap_short :
                            R.string.speech_current_pace_feedback_km_short;
                else
                    resId = currentLap? R.string.speech_current_pace_feedback_mi_full_lap_short :
                            R.string.speech_current_pace_feedback_mi_short;
            } else {
                if (measurementSystem == 0)
                    resId = currentLap? R.string.speech_current_pace_feedback_km_full_lap :
                            R.string.speech_current_pace_feedback_km;
                else
                    resId = currentLap? R.string.speech_current_pace_feedback_mi_full_lap :
                            R.string.speech_current_pace_feedback_mi;
            }

            speakFormatted(queueMode, resId, formatCurrentPace(milliseconds, shortFormat));
        }
    }

    /**
     * Uses the same conversion and range check as speakPace. The pace is wrapped first in a unit
     * string and then in the race pace sentence.
     */
    public void speakPlannedPace(int queueMode, long milliseconds, int measurementSystem,
                              boolean shortFormat) {
        if (measurementSystem != 0)
            milliseconds = (long)(milliseconds * 1.609344);

        if (milliseconds > 0 && milliseconds < 3599500L) {
            int resId =
                    shortFormat? R.string.speech_assistant_plan_race_pace_short :
                            R.string.speech_assistant_plan_race_pace;
            int unitsId;
            if (shortFormat)
                unitsId = measurementSystem == 0?
                        R.string.speech_assistant_plan_pace_km_short :
                        R.string.speech_assistant_plan_pace_mi_short;
            else
                unitsId = measurementSystem == 0?
                        R.string.speech_assistant_plan_pace_km :
                        R.string.speech_assistant_plan_pace_mi;

            speakFormatted(queueMode, resId, getFormattedString(unitsId,
                    formatPlanPace(milliseconds, shortFormat)));
        }
    }

    /**
     * distance is a whole count of kilometres or miles. Nothing is spoken for durations of
     * 72000000 ms (20 hours) or more.
     */
    public void speakLap(int queueMode, int distance,
                                           long durationMilliseconds, int measurementSystem,
                                           boolean shortFormat) {

        if (durationMilliseconds < 72000000L) {
            speakFormatted(queueMode,
                    shortFormat ? R.string.speech_distance_feedback_short :
                            R.string.speech_distance_feedback,
                    measurementSystem == 0 ?
                            formatKilometers(distance, shortFormat) : formatMiles(distance),
                    formatDistanceTime(durationMilliseconds, shortFormat));
        }
    }

    /**
     * Fractional distance goes through formatDistance for kilometres or formatMilesFraction for
     * miles, with the same 20-hour duration limit as speakLap.
     */
    public void speakSummary(int queueMode, float distance,
                                      long durationMilliseconds, int measurementSystem,
                                      boolean shortFormat) {
        if (durationMilliseconds < 72000000L) {
            speakFormatted(queueMode,
                    shortFormat ? R.string.speech_distance_feedback_short :
                            R.string.speech_distance_feedback,
                    measurementSystem == 0 ?
                            formatDistance(distance, shortFormat) : formatMilesFraction(distance),
                    formatDistanceTime(durationMilliseconds, shortFormat));
        }
    }

    /**
     * Without time the duration limit is skipped and the no-time string is chosen, though the
     * formatted time is still passed as an argument.
     */
    public void speakFinishTime(int queueMode, long durationMilliseconds,
                                     boolean withTime, boolean shortFormat) {
        if (!withTime || durationMilliseconds < 72000000L) {
            speakFormatted(queueMode,
                    shortFormat ?
                        withTime ?
                                R.string.speech_assistant_distance_reached_with_time_short :
                                R.string.speech_assistant_distance_reached_no_time_short :
                        withTime ?
                                R.string.speech_assistant_distance_reached_with_time :
                                R.string.speech_assistant_distance_reached_no_time,
                    formatReachedTime(durationMilliseconds, shortFormat));
        }
    }

    /**
     * Only an upper bound is checked: any duration under 3599500 ms, including zero, is spoken in
     * minutes and seconds.
     */
    public void speakLapTime(int queueMode, long durationMilliseconds, int measurementSystem, boolean shortFormat) {
        if (durationMilliseconds < 3599500L) {
            speakFormatted(queueMode,
                    shortFormat ? measurementSystem == 0 ?
                            R.string.speech_last_km_feedback_short :
                            R.string.speech_last_mi_feedback_short :
                            measurementSystem == 0 ?
                                    R.string.speech_last_km_feedback :
                                    R.string.speech_last_mi_feedback,
                    formatLastLapTime(durationMilliseconds, shortFormat));
        }
    }

    /**
     * The projected time must be positive and under 20 hours; it is spoken with variant 1.
     */
    public void speakProjectedTime(int queueMode, long milliseconds, boolean shortFormat) {
        if (milliseconds > 0 && milliseconds < 72000000L) {
            speakFormatted(queueMode,
                    shortFormat ? R.string.speech_assistant_predict_short :
                            R.string.speech_assistant_predict,
                    formatPredictTime(milliseconds, shortFormat));
        }
    }

    /**
     * True only after onInit succeeded; false while initializing and after a failure.
     */
    public boolean isReady() {
        return engineState == ENGINE_READY;
    }
}
