package sg.peltetia.soshiok_android.networking;

/**
 * Declares no fields or methods.
 */
public class MakanKakiAPI {

}
