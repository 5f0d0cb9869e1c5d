package sg.peltetia.soshiok_android.model;

/**
 * A photo a player sent to claim a challenge. MChallenge only collects these; no field of it is
 * read anywhere.
 */
public class MClaimPhoto {
}
