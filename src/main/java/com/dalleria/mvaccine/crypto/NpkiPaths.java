package com.dalleria.mvaccine.crypto;

/**
 * Each *_PATH is NPKI_PATH plus "/" and the matching *_DIR. Each *_REL_PATH is the same path
 * without the "/sdcard/" prefix, and each *_USER_PATH adds "/" and USER_DIR. These are separate
 * literals, so renaming a directory means updating every related constant.
 */
public interface NpkiPaths {
    String CROSSCERT_DIR = "CrossCert";
    String CROSSCERT_PATH = "/sdcard/NPKI/CrossCert";
    String CROSSCERT_REL_PATH = "NPKI/CrossCert";
    String CROSSCERT_USER_PATH = "/sdcard/NPKI/CrossCert/USER";
    String KICA_DIR = "KICA";
    String KICA_PATH = "/sdcard/NPKI/KICA";
    String KICA_REL_PATH = "NPKI/KICA";
    String KICA_USER_PATH = "/sdcard/NPKI/KICA/USER";
    String KISA_DIR = "KISA";
    String KISA_PATH = "/sdcard/NPKI/KISA";
    String KISA_REL_PATH = "NPKI/KISA";
    String NCASIGN_DIR = "NCASign";
    String NCASIGN_PATH = "/sdcard/NPKI/NCASign";
    String NCASIGN_REL_PATH = "NPKI/NCASign";
    String NCASIGN_USER_PATH = "/sdcard/NPKI/NCASign/USER";
    String NPKI_DIR = "NPKI";
    String NPKI_PATH = "/sdcard/NPKI";
    String SIGNKOREA_DIR = "SignKorea";
    String SIGNKOREA_PATH = "/sdcard/NPKI/SignKorea";
    String SIGNKOREA_REL_PATH = "NPKI/SignKorea";
    String SIGNKOREA_USER_PATH = "/sdcard/NPKI/SignKorea/USER";
    String TRADESIGN_DIR = "TradeSign";
    String TRADESIGN_PATH = "/sdcard/NPKI/TradeSign";
    String TRADESIGN_REL_PATH = "NPKI/TradeSign";
    String TRADESIGN_USER_PATH = "/sdcard/NPKI/TradeSign/USER";
    String USER_DIR = "USER";
    String YESSIGN_DIR = "yessign";
    String YESSIGN_PATH = "/sdcard/NPKI/yessign";
    String YESSIGN_REL_PATH = "NPKI/yessign";
    String YESSIGN_USER_PATH = "/sdcard/NPKI/yessign/USER";
}
