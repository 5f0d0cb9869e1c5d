package sg.peltetia.soshiok_android.model;

/**
 * One answer option of a quiz challenge. MChallenge only collects these; no field of it is read
 * anywhere.
 */
public class MQuizOption {
}
