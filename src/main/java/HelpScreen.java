/*
 * Shows a multi-page help text on a Sprite-based screen, with a title line that carries a page
 * counter. onEnter sets the soft keys, builds the title and a PageText box sized from the screen
 * and the font level, picks one of three hard-coded string arrays by AppState.language, and
 * appends the strings in order. onKey moves between pages and closes the screen, and updateTitle
 * rewrites the counter after every page change. The constructor sets the static instance field and
 * onExit clears it. onEnter must run before onKey or updateTitle, because both use the title and
 * pages fields that only onEnter assigns.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Displays multi-paged text-box with help on keyboard usage.
 */
final class HelpScreen extends Sprite {

	/**
	 * Instance of this class to be used by singleton implementation if any.
	 */
	public static HelpScreen instance;
	/**
	 * Content of this help screen.
	 */
	private PageText pages;
	/**
	 * Item displaying current menu page number.
	 */
	private LabelItem title;

	/**
	 * Creates a new screen to display the help topics. The content of the
	 * help topics is created later, in <code>onEnter</code>.
	 */
	public HelpScreen() {
		// Only the superclass setup runs here; title and pages stay null until onEnter.
		super( true, false );
		// The static field holds the most recently constructed screen and stays set until onExit
		// clears it.
		instance = this;
	}

	/**
	 * Creates the content of this screen's <code>Sprite</code>.
	 */
	public final void onEnter() {
		// Each soft-key label is paired with a key code, UP_KEY on the first and DOWN_KEY on the
		// second. onKey treats these codes as previous page and next page, so the soft keys turn
		// pages without handling of their own.
		GameScreen.setSoftKeys( UiStrings.getLabel( 38 ), UP_KEY, UiStrings.getLabel( 39 ), DOWN_KEY );

		// Creates the title.
		title = new LabelItem( this );
		// This initial text is replaced by updateTitle with the page counter prefix.
		title.setTextAt( 0, 0, UiStrings.getLabel( 37 ) );
		// The title colours are set once here and are not changed elsewhere in this class.
		title.textColor = 0x00EEFF4F;
		title.setOutline( 0x00CB0000 );

		// The text box is inset by a margin that grows with the font setting. For example,
		// fontLevel 2 gives (2 << 2) + 12 = 20 pixels.
		final int margin = ( AppState.fontLevel << 2 ) + 12;

		// A new PageText is built on every onEnter, so re-entering the screen discards any earlier
		// content and page position.
		pages = new PageText( this );
		// The width is the screen width minus the margin, and the height also subtracts
		// GameScreen.softKeyMask so the text box stays clear of the soft-key area. For example,
		// with a 176-pixel-wide screen and fontLevel 2 the width is 176 - 20 = 156.
		pages.setBounds( GameScreen.width - margin, GameScreen.height - margin - GameScreen.softKeyMask, 1102 );
		// The text colour is set before any string is appended.
		pages.color = 0x00FFFFFF;

		// text stays null unless one of the three cases below assigns it.
		String[] text = null;
		// Each case builds a complete array on its own and nothing is shared between languages. An
		// edit to one help topic must be repeated in every case that shows it. The control
		// sequences inside the strings are read by PageText, not by this class.
		switch ( AppState.language ) {
			// Each case ends in a break, so exactly one array is assigned for a matching language.
			case 0:
				// English version
				text = new String[] { "\rc\t8Keypad Usage\t9", "\n\t5\u3000Up\t4 : \t9\u2191,2", "\n\t5\u3000Down\t4 : \t9\u2193,8", "\n\t5\u3000Left\t4 : \t9\u2190,4", "\n\t5\u3000Right\t4 : \t9\u2192,6", "\n\t5\u3000Confirm\t4 : \t9Enter,5", "\n\t5\u3000Cancel\t4 : \t90", "\f\rc\t8Introduction\t9\rl", "\n\t5SecuViewer\t9 is a monitoring program for handheld devices, dedicated for 4/8/16CH DVR models. It supports \t5Java MIDP version 2.0\t9 and above, provides remote monitoring and DVR control functions. \t7(Remote access permission is required on DVR)\t9", "\f\rc\t8Main Menu\t9\rl", "\n\t5DVR Connect\t4 : \t9Start connecting DVR. \t7This option requires data transmit function and you may be charged for the data transmission fee.", "\n\t5Login Setup\t4 : \t9Setup your DVR login address and authenticating information. Details are described in following pages.", "\n\t5Language\t4 : \t9Select language for this program.", "\n\t5Help\t4 : \t9Open this online help.", "\n\t5Exit\t4 : \t9Quit SecuViewer.", "\f\rc\t8Login Setup\t9\rl", "\n\t5Group\t4 : \t9Assign the login group you would like to use. Group \t51-9\t9 is able to select.", "\n\t5DVR IP\t4 : \t9Setup DVR's IP address or domain name.", "\n\t5DVR Port\t4 : \t9Connection port for DVR. Default is \t58841\t9.", "\n\t5Account ID\t4 : \t9Account for logging in DVR.", "\n\t5Password\t4 : \t9Password for the account.", "\n\t7* Note\t4 : \t9For setting DVR account info, please enter \t5Main Menu -> Hardware Setup -> Authentication Setup\t9", "\f\rc\t8DVR Connect->System\t9\rl", "\n\t5Keypad Lock/Unlock\t4 : \t9Lock or unlock remote control functions for DVR. 'Key' icon is displayed on bottom left when lock mode is selected, otherwise all key buttons are used for DVR remote control.", "\n\t5Screen Rotate\t4 : \t9Select screen display mode, or use hotkey '#' to rotate screen directly.", "\n\t5Disconnect\t4 : \t9Disconnect from DVR and return to main menu.", "\n\t5DVR Info\t4 : \t9When connected to DVR, this option can show you basic information of the DVR.", "\f\rc\t8DVR Connect->Key\t9\rl", "\nWhen keypad is unlocked, enter 'Key' menu on the bottom left corner, you can use control keys that do not implemented on numeral keypad. They are\t4 : \t9\rc", "\n\t5Quad\t9 Button", "\n\t5Rewind\t9 Button", "\n\t5Play\t9 Button", "\n\t5Fast Forward\t9 Button", "\n\t5Stop\t9 Button", "\n\t5Record\t9 Button", "\f\rc\t8Remote and Channel Control\t9\rl", "\nWhen keypad is unlocked, the numeral keys will be used for DVR remote control. They are\t4 : \t9", "\n\t5\u2191 \u2193 \u2190 \u2192 Enter \t4=>\t9 Up Down Left(Rewind) Right (Fast Forward) Select", "\n\t50 - 9 \t4=>\t9 Number 0 - 9 or channel selection", "\n\t5'*' \t4=>\t9 Menu key", "\f\rc\t84CH Channel Selection\t9\rl", "\n\t5  1-4 \t4=>\t9 Switch Channel", "\n\t5  0   \t4=>\t9 Quad Screen", "\f\rc\t88CH Channel Selection\t9\rl", "\n\t5  1-8 \t4=>\t9 Switch Channel", "\n\t5  0   \t4=>\t9 9-Split Screen", "\n\t5  41  \t4=>\t9 4-Split Screen 1", "\n\t5  42  \t4=>\t9 4-Split Screen 2", "\n\t5  99  \t4=>\t9 9-Split Screen", "\f\rc\t816CH Channel Selection\t9\rl", "\n\t5  1-16 \t4=>\t9 Switch Channel", "\n\t5  41 \t4=>\t9 4-Split Screen 1", "\n\t5  42 \t4=>\t9 4-Split Screen 2", "\n\t5  43 \t4=>\t9 4-Split Screen 3", "\n\t5  44 \t4=>\t9 4-Split Screen 4", "\n\t5  81 91 \t4=>\t9 9-Split Screen 1", "\n\t5  82 92 \t4=>\t9 9-Split Screen 2", "\n\t5  99 \t4=>\t9 16-Split Screen", "\f\t7Note\t4 : \t9Due to network transfer speed, when control key is pressed, it takes about 5-10 seconds to react on DVR side. Worse network connection makes longer waiting time." };
				break;
			// The Chinese strings use the same embedded control sequences as the other cases, so
			// PageText treats every language alike.
			case 1:
				// Chinese version
				text = new String[] { "\rc\t8\u6309\u9375\u8aaa\u660e\t9", "\n\t5\u3000\u5411\u4e0a\t4 : \t9\u2191,2", "\n\t5\u3000\u5411\u4e0b\t4 : \t9\u2193,8", "\n\t5\u3000\u5411\u5de6\t4 : \t9\u2190,4", "\n\t5\u3000\u5411\u53f3\t4 : \t9\u2192,6", "\n\t5\u3000\u78ba\u8a8d\t4 : \t9Enter,5", "\n\t5\u3000\u53d6\u6d88\t4 : \t90", "\f\rc\t8\u7a0b\u5f0f\u7c21\u4ecb\t9\rl", "\n\t5SecuViewer\t9 \u70ba DVR 4/8/16CH \u4e4b\u624b\u6301\u88dd\u7f6e\u76e3\u63a7\u7a0b\u5f0f\t4\uff0c\t9\u9069\u7528\u65bc \t5Java MIDP 2.0\t9 \u4ee5\u4e0a\u7248\u672c\t4\uff0c\t9\u53ef\u540c\u6642\u63d0\u4f9b\u9060\u7aef\u76e3\u63a7\u548c DVR \u63a7\u5236\u7b49\u529f\u80fd \t7(\u9700\u8981\u6709\u6b0a\u9650)\t9", "\f\rc\t8\u4e3b\u9078\u55ae\t9\rl", "\n\t5\u958b\u59cb\u9023\u7dda\t4 : \t9\u958b\u59cb\u548c DVR \u9032\u884c\u9023\u7dda\t4\uff0c\t9\u6b64\u529f\u80fd\t7\u9700\u8981\u6578\u64da\u50b3\u8f38\u548c\u4f60\u53ef\u80fd\u9700\u8981\u652f\u4ed8\u7576\u5730\u7684\u6578\u64da\u50b3\u8f38\u8cbb\u7528\t9", "\n\t5\u767b\u5165\u8a2d\u5b9a\t4 : \t9\u8a2d\u5b9a\u4f60\u7684 DVR \u767b\u5165\u4f4d\u7f6e\u548c\u6b0a\u9650\u8cc7\u8a0a\t4\uff0c\t9\u8a73\u7d30\u8aaa\u660e\u5982\u5f8c", "\n\t5\u9078\u64c7\u8a9e\u7cfb\t4 : \t9\u8a2d\u5b9a\u6b64\u7a0b\u5f0f\u986f\u793a\u7684\u8a9e\u8a00", "\n\t5\u4f7f\u7528\u8aaa\u660e\t4 : \t9\u958b\u555f\u672c\u8aaa\u660e\u6587\u4ef6", "\n\t5\u7d50\u675f\u96e2\u958b\t4 : \t9\u96e2\u958b SecuViewer \u7a0b\u5f0f", "\f\rc\t8\u767b\u5165\u8a2d\u5b9a\t9\rl", "\n\t5\u4f4d\u7f6e\u7fa4\u7d44\t4 : \t9\u8a2d\u5b9a\u4f60\u8981\u4f7f\u7528\u4e4b\u767b\u5165\u7d44\u5225\uff0c\u53ef\u4ee5\u4f7f\u7528 \t51-9\t9 \u7fa4\u7d44", "\n\t5DVR \u4f4d\u5740\t4 : \t9\u8a2d\u5b9a DVR \u7684\u5c0d\u5916\u56fa\u5b9a IP \u4f4d\u5740\t4\uff0c\t9\u6216\u662f DDNS \u8f49\u63db\u7684\u4f4d\u5740", "\n\t5DVR \u7db2\u8def\u57e0\t4 : \t9DVR \u9023\u7d50\u7684\u7db2\u8def\u57e0\t4\uff0c\t9\u9810\u8a2d\u70ba \t58841\t9", "\n\t5\u5e33\u865f\u540d\u7a31\t4 : \t9\u8a2d\u5b9a\u5141\u8a31\u4f7f\u7528 DVR \u7684\u5e33\u865f\u540d\u7a31", "\n\t5\u5e33\u865f\u5bc6\u78bc\t4 : \t9\u8a2d\u5b9a\u5c0d\u61c9\u5e33\u865f\u4e4b\u4f7f\u7528\u5bc6\u78bc", "\n\t7\u9644\u8a3b\t4 : \t9DVR \u8a2d\u5b9a\u5e33\u865f\u4f4d\u7f6e\u70ba \t5\u4e3b\u9078\u55ae->\u786c\u9ad4\u8a2d\u5b9a->\u5b89\u5168\u6b0a\u9650\u8a2d\u5b9a\t9", "\f\rc\t8\u9023\u7dda\u756b\u9762->\u7cfb\u7d71\t9\rl", "\n\t5\u9375\u76e4\u9396\u5b9a/\u89e3\u9396\t4 : \t9\u53ef\u9396\u5b9a\u6216\u89e3\u9396\u5c0d\u65bc DVR \u4e4b\u9060\u7aef\u63a7\u5236\u529f\u80fd\t4\uff0c\t9\u7576\u756b\u9762\u5de6\u4e0b\u89d2\u51fa\u73fe '\u9470\u5319' \u5716\u6848\u662f\u70ba\u9396\u5b9a\u72c0\u614b\t4\uff0c\t9\u5426\u5247\u6240\u6709\u6309\u9375\u5c07\u5c0d\u61c9 DVR \u9060\u7aef\u63a7\u5236", "\n\t5\u65cb\u8f49\u87a2\u5e55\t4 : \t9\u53ef\u4ee5\u8abf\u6574\u624b\u6a5f\u7aef\u4e4b\u756b\u9762\u986f\u793a\u6a21\u5f0f\t4\uff0c\t9\u6216\u4f7f\u7528 '#' \u9375\u76f4\u63a5\u8a2d\u5b9a\u5207\u63db", "\n\t5\u7d50\u675f\u9023\u7dda\t4 : \t9\u7d50\u675f\u548c DVR \u9023\u7dda\t4\uff0c\t9\u56de\u5230\u9078\u9078\u55ae\u756b\u9762", "\n\t5DVR \u8cc7\u8a0a\t4 : \t9\u7576\u8207 DVR \u9023\u7dda\u6210\u529f\t4\uff0c\t9\u53ef\u4ee5\u986f\u793a DVR \u4e00\u822c\u57fa\u790e\u76f8\u95dc\u8cc7\u8a0a", "\f\rc\t8\u9023\u7dda\u756b\u9762->\u6309\u9375\t9\rl", "\n\u7576\u89e3\u9664\u9375\u76e4\u9396\u5b9a\t4\uff0c\t9\u5728\u756b\u9762\u5de6\u4e0b\u89d2\u4e4b\u6309\u9375\u529f\u80fd\t4\uff0c\t9\u53ef\u4ee5\u9060\u7aef\u9059\u63a7 DVR \u4e4b\u7279\u6b8a\u6309\u9375\t4\uff0c\t9\u5982\u4e0b\t4 : \t9\rc", "\n\t5\u56db\u5206\u5272\t9 \u6309\u9215", "\n\t5\u5f8c\u9000\t9 \u6309\u9215", "\n\t5\u64ad\u653e\t9 \u6309\u9215", "\n\t5\u524d\u9032\t9 \u6309\u9215", "\n\t5\u505c\u6b62\t9 \u6309\u9215", "\n\t5\u9304\u5f71\t9 \u6309\u9215", "\f\rc\t8\u9060\u7aef\u548c\u983b\u9053\u63a7\u5236\t9\rl", "\n\u7576\u89e3\u9664\u9375\u76e4\u9396\u5b9a\t4\uff0c\t9\u624b\u6a5f\u4e0a\u7684\u6309\u9375\u5c07\u76f4\u63a5\u9060\u7aef\u9059\u63a7 DVR \u4e4b\u57fa\u672c\u63a7\u5236\t4\uff0c\t9\u5982\u4e0b\t4 : \t9", "\n\u624b\u6a5f \u2191 \u2193 \u2190 \u2192 Enter \t4=>\t9 \u4e0a \u4e0b \u5de6(\u5f8c\u9000) \u53f3(\u524d\u9032) \u9078\u64c7", "\n\u624b\u6a5f 0-9 \t4=>\t9 0-9 \u6578\u5b57 \u6216 \u5207\u63db\u983b\u9053", "\n\u624b\u6a5f '*' \t4=>\t9 Menu \u6309\u9375", "\f\rc\t84CH \u5207\u63db\u983b\u9053\t9\rl", "\n\t5  1-4 \t4=>\t9 \u5207\u63db\u983b\u9053", "\n\t5  0   \t4=>\t9 \u56db\u5206\u5272\u756b\u9762", "\f\rc\t88CH \u5207\u63db\u983b\u9053\t9\rl", "\n\t5  1-8 \t4=>\t9 \u5207\u63db\u983b\u9053", "\n\t5  0   \t4=>\t9 \u4e5d\u5206\u5272\u756b\u9762", "\n\t5  41  \t4=>\t9 \u56db\u5206\u5272\u4e4b\uff11\u756b\u9762", "\n\t5  42  \t4=>\t9 \u56db\u5206\u5272\u4e4b\uff12\u756b\u9762", "\n\t5  99  \t4=>\t9 \u4e5d\u5206\u5272\u756b\u9762", "\f\rc\t816CH \u5207\u63db\u983b\u9053\t9\rl", "\n\t5  1-16 \t4=>\t9 \u5207\u63db\u983b\u9053", "\n\t5  41 \t4=>\t9 \u56db\u5206\u5272\u4e4b1\u756b\u9762", "\n\t5  42 \t4=>\t9 \u56db\u5206\u5272\u4e4b2\u756b\u9762", "\n\t5  43 \t4=>\t9 \u56db\u5206\u5272\u4e4b3\u756b\u9762", "\n\t5  44 \t4=>\t9 \u56db\u5206\u5272\u4e4b4\u756b\u9762", "\n\t5  81 91 \t4=>\t9 \u4e5d\u5206\u5272\u4e4b\uff11\u756b\u9762", "\n\t5  82 92 \t4=>\t9 \u4e5d\u5206\u5272\u4e4b\uff12\u756b\u9762", "\n\t5  99 \t4=>\t9 16\u5206\u5272\u756b\u9762", "\f\t7\u9644\u8a3b\t4 : \t9\u56e0\u70ba\u624b\u6a5f\u900f\u904e\u7db2\u8def\u50b3\u8f38\u901f\u5ea6\u554f\u984c\t4\uff0c\t9\u6240\u4ee5\u7576\u63a7\u5236\u5f8c\t4\uff0c\t9\u5927\u7d04\u6709 5-10 \u79d2\u4e4b\u756b\u9762\u53cd\u61c9\u6642\u9593\u5dee" };
				break;
			// The Italian array is built the same way and follows the same appending path below.
			case 2:
				// Italian version
				text = new String[] { "\rc\t8Utilizzo Tastiera\t9", "\n\t5\u3000Su\t4 : \t9\u2191,2", "\n\t5\u3000Gi\u00f9\t4 : \t9\u2193,8", "\n\t5\u3000Sinistra\t4 : \t9\u2190,4", "\n\t5\u3000Destra\t4 : \t9\u2192,6", "\n\t5\u3000Conferma\t4 : \t9Invio,5", "\n\t5\u3000Annulla\t4 : \t90", "\f\rc\t8Introduzione\t9\rl", "\n\t5SecuViewer\t9 \u00e8 un programma di monitoraggio per dispositivi portatili, dedicato per i DVR mod. 4/8/16CH. Esso supporta \t5Java MIDP version 2.0\t9 o superiore, permette la visualizzazione ed il controllo remoto del DVR. \t7(Il controllo Remoto del DVR deve essere abilitato)\t9", "\f\rc\t8Menu Principale\t9\rl", "\n\t5Connetti DVR\t4 : \t9Avvia la connessione al DVR.", "\n\t5Imposta Login\t4 : \t9Configura il Login del DVR con indirizzi ed autenticazioni. Ulteriori dettagli nella pagine seguente.", "\n\t5Linguaggio\t4 : \t9Seleziona la lingua desiderata.", "\n\t5Aiuto\t4 : \t9Apri l'aiuto in linea.", "\n\t5Uscita\t4 : \t9Uscita SecuViewer.", "\f\rc\t8Imposta Login\t9\rl", "\n\t5Group\t4 : \t9Assign the login group you would like to use. Group \t51-9\t9 is able to select.", "\n\t5DVR IP\t4 : \t9Imposta indirizzo IP o nome dominio del DVR.", "\n\t5DVR Porta\t4 : \t9Imposta porta di connessione del DVR. Di fabbrica = \t58841\t9.", "\n\t5Account ID\t4 : \t9Account per il Login al DVR.", "\n\t5Password\t4 : \t9Password account.", "\n\t7* Note\t4 : \t9Per le impostazione sull'account del DVR, vedere \t5Men\u00f9 Principale -> Imposta Hardware -> Imposta Autenticazioni\t9", "\f\rc\t8DVR Connesso->Sistema\t9\rl", "\n\t5Tastiera Blocca/Sblocca\t4 : \t9Blocca o Sblocca i tasti dei controlli remoti del DVR. L'icona 'Chiave' \u00e8 visualizzata in basso a sinistra quando \u00e8 Bloccata, altrimenti tutti i tasti sono utilizzabili per il controllo del DVR.", "\n\t5Ruota Visuale\t4 : \t9Seleziona il modo di visualizzazione, o usare il tasto rapido '#' in alternativa.", "\n\t5Disconnetti\t4 : \t9Disconnetti dal DVR e ritorna al menu principale.", "\n\t5Info DVR\t4 : \t9Quando connesso al DVR, vengono visualizzate le informazioni base del DVR.", "\f\rc\t8DVR Connesso->Tasto\t9\rl", "\nQuando la tastiera \u00e8 Sloccata, premendo 'Tasto' appare la barra menu comandi, la barra comandi non implementa comandi di numerazioni. Questi sono\t4 : \t9\rc", "\n\t9Tasto\t5 Quad", "\n\t9Tasto\t5 Riavvolgi", "\n\t9Tasto\t5 Riproduci", "\n\t9Tasto\t5 Avanza Veloce", "\n\t9Tasto\t5 Stop", "\n\t9Tasto\t5 Registra\t9", "\f\rc\t8Controllo Telecamera e Comandi Remoti\t9\rl", "\nQuando la tastiera \u00e8 Sbloccata, i tasti numerici vengono usati per il controllo remoto del DVR. Essi sono\t4 : \t9", "\n\t5\u2191 \u2193 \u2190 \u2192 Invio \t4=>\t9 Up Down Left(Rewind) Right (Fast Forward) Select", "\n\t50 - 9 \t4=>\t9 Number 0 - 9 o Selezione Telecamera", "\n\t5'*' \t4=>\t9 Tasto Menu", "\f\rc\t8Selezione Telecamera a 4CH\t9\rl", "\n\t5  1-4 \t4=>\t9 Cambia Telecamera", "\n\t5  0   \t4=>\t9 Visione Quad", "\f\rc\t8Selezione Telecamera a 8CH\t9\rl", "\n\t5  1-8 \t4=>\t9 Cambia Telecamera", "\n\t5  0   \t4=>\t9 9-Immagini", "\n\t5  41  \t4=>\t9 4-Immagini 1-4", "\n\t5  42  \t4=>\t9 4-Immagini 5-8", "\n\t5  99  \t4=>\t9 9-Immagino", "\f\rc\t8Selezione Telecamera a 16CH\t9\rl", "\n\t5  1-16 \t4=>\t9 Cambia Telecamera", "\n\t5  41 \t4=>\t9 4-Immagini 1-4", "\n\t5  42 \t4=>\t9 4-Immagini 5-8", "\n\t5  43 \t4=>\t9 4-Immagini 9-12", "\n\t5  44 \t4=>\t9 4-Immagini 13-16", "\n\t5  81 91 \t4=>\t9 9-Immagini 1-8", "\n\t5  82 92 \t4=>\t9 9-Immagini 9-16", "\n\t5  99 \t4=>\t9 16-Immagini", "\f\t7Note\t4 : \t9Durante la connessione in rete, quando viene premuto un tasto, \u00e8 necessario attenndere da 5-10 secondi prima che venga il DVR esegua il comando. Connessioni lente o rallentate richiedo pi\u00f9 tempo di reazione." };
				break;
		}

		// Only the cases 0, 1 and 2 of AppState.language assign text, so language must hold one
		// of these values when this screen is entered. The length check below keeps text[0] in
		// range for an empty array.
		final int h = text.length;
		// An empty array appends nothing and leaves the box with whatever page count PageText
		// reports for no content. The title is still updated below.
		if( h != 0 ) {
			// Only the first string is appended with true, and every later one with false. Array
			// order therefore fixes reading order.
			pages.append( text[ 0 ], true );

			// The loop starts at index 1 because index 0 was already appended with the other flag
			// value.
			for( int t = 1; t < h; ++t )
				pages.append( text[ t ], false );
		}

		// This is the same key code that onKey treats as the close key.
		pages.keyCode = Canvas.KEY_NUM0;
		// The title is built here rather than earlier because the page count is only known after
		// every string has been appended.
		updateTitle();
	}

	/**
	 * Handles page navigation. Each code matches at most one branch, so c is
	 * changed once per key. c is zero-based and n is the page count.
	 */
	public final void onKey( int code ) {
		// The code is checked against every branch below in order. A key that matches none leaves
		// c unchanged, and the current page is then set again to the same value.
		int c = pages.getCurrentPage();
		// n can be zero for an empty text. Then n - 1 is -1, and the c < n test below skips
		// setCurrentPage.
		final int n = pages.getPageCount();

		// Goes to the first or last pages using keys 4 and 6 or left and right.
		if( code == Canvas.KEY_NUM4 || code == LEFT_KEY )
			c = 0;
		// Jumping to the last page needs n; for example, with 12 pages c becomes 11.
		if( code == Canvas.KEY_NUM6 || code == RIGHT_KEY )
			c = n - 1;

		// Goes to the previous page in the book, if the user didn't reach the
		// first page of the text.
		if( ( code == Canvas.KEY_NUM2 || code == UP_KEY ) && --c < 0 )
			c = 0;

		// Goes to the next page in the book, if the user didn't reach the last
		// page of the text.
		if( ( code == Canvas.KEY_NUM8 || code == DOWN_KEY ) && ++c >= n )
			c = n - 1;

		// Fire advances a page; past the last page it closes the help.
		if( code == FIRE_KEY && ++c >= n )
			code = Canvas.KEY_NUM0;

		// In case we changed the visible page, reposition it.
		if( c < n ) {
			// c only reaches n or beyond when Fire is pressed on the last page, or when there are
			// no pages. In those cases no page is set and control falls through to the close
			// check. For example, with 5 pages and c at 2, key 2 gives c = 1 and key 8 on index 4
			// first gives 5 and is clamped back to 4.
			pages.setCurrentPage( c );
			// The counter is refreshed after every page set, even when the key left c unchanged.
			updateTitle();
		}

		// Key 0 clears the soft keys and leaves this screen.
		if( code == Canvas.KEY_NUM0 ) {
			// The soft keys are cleared before closing so that the Up/Down labels set in onEnter
			// do not stay visible once this screen is left. Fire past the last page reaches here
			// by setting code to KEY_NUM0. For example, with 5 pages, Fire on index 4 makes c 5 and
			// closes the help.
			GameScreen.setSoftKeys( null, 0, null, 0 );
			// close() is called only after the soft keys are cleared, and it follows any page
			// update above in the same call.
			close();
		}
	}

	/**
	 * Nothing is done when the screen is left; all cleanup happens in onKey before close and in
	 * onExit.
	 */
	public final void onLeave() {
	}

	/**
	 * Clears the static field set by the constructor, so it does not keep pointing at a screen
	 * that has finished.
	 */
	public final void onExit() {
		// Any instance constructed later sets the field again.
		instance = null;
	}

	/**
	 * Updates the page counter on the title.
	 */
	private void updateTitle() {
		// The counter shows the zero-based page index plus one, then the total, then label 37. For
		// example, index 2 of 12 pages gives "3/12 " followed by the label. The first call from
		// onEnter replaces the text placed there with setTextAt.
		title.setText( ( pages.getCurrentPage() + 1 ) + "/" + pages.getPageCount() + " " + UiStrings.getLabel( 37 ) );
		// The alignment is applied after every text change, so each counter update is laid out the
		// same way.
		title.setAlignment( 129 );
	}
}
