package pl.meldalia.autostop.mobile.utils;

/**
 * Grammatical case identifiers numbered 1 through 7, used as plain int values.
 */
public class PolishLangUtils {
	// przypadki gramatyczne
	public static final int GRAMMATICAL_CASE_MIANOWNIK = 1; // kto, co?
	public static final int GRAMMATICAL_CASE_DOPELNIACZ = 2; // kogo, czego?
	public static final int GRAMMATICAL_CASE_CELOWNIK = 3; // komu, czemu?
	public static final int GRAMMATICAL_CASE_BIERNIK = 4; // kogo, co?
	public static final int GRAMMATICAL_CASE_NARZEDNIK = 5; // kim, czym?
	public static final int GRAMMATICAL_CASE_MIEJSCOWNIK = 6; // o kim, o czym?
	public static final int GRAMMATICAL_CASE_WOLACZ = 7; // o!

}
