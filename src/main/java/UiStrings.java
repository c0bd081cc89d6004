/**
 * Maps a numeric string id to its display text in one of three languages, chosen by
 * AppState.language on each call. Each language is one switch over ids 1 to 39. An id or language
 * with no case leaves the initial empty string as the result. A bad id raises no error, so a
 * missing text simply shows as blank.
 */
public final class UiStrings {

    /**
     * Returns the label/dialog string for the given id.
     *
     * Language is selected directly from AppState.language:
     *   0 = English, 1 = Chinese, 2 = Italian
     *
     * IDs:
     *   1-5   Main menu items
     *   6-24  Setup, keypad and DVR info labels
     *   25-31 Error messages
     *   32-39 Buttons and paging
     *
     * Unknown ids or languages give an empty string.
     */
    public static String getLabel(int id) {
        // This empty default is what both an unmatched language and every switch's default branch
        // return.
        String result = "";
        // The language is read again on every call, so changing AppState.language only affects
        // labels fetched afterwards. MainMenuScreen.relabel re-reads its labels for that reason.
        if (AppState.language == 0) {
            // English covers ids 1 to 39 without gaps, and the other two languages cover exactly
            // the same ids, so a new id needs a case in all three switches.
            switch (id) {
                // Ids 1-5 are fetched as getLabel(i + 1) for menu row i, so their order must match
                // MainMenuScreen's ACTION_ constants 0-4.
                case 1:  result = "DVR Connect"; break;
                case 2:  result = "Login Setup"; break;
                case 3:  result = "Language"; break;
                case 4:  result = "Help"; break;
                case 5:  result = "Exit"; break;
                case 6:  result = "Group"; break;
                case 7:  result = "DVR IP"; break;
                case 8:  result = "DVR Port"; break;
                case 9:  result = "Account ID"; break;
                case 10: result = "Password"; break;
                case 11: result = "Key"; break;
                case 12: result = "System"; break;
                case 13: result = "Keypad Lock"; break;
                case 14: result = "Keypad Unlock"; break;
                case 15: result = "Screen Rotate"; break;
                case 16: result = "Disconnect"; break;
                case 17: result = "DVR Info"; break;
                case 18: result = "DVR Model:"; break;
                case 19: result = "Firmware Ver:"; break;
                case 20: result = "Video Type:"; break;
                case 21: result = "Channel Count:"; break;
                // Ids 22-24 repeat the texts of 7-9 with a colon appended, matching the colon
                // style of info labels 18-21. Changing one of a pair leaves the other unchanged.
                case 22: result = "DVR IP:"; break;
                case 23: result = "DVR Port:"; break;
                case 24: result = "Account ID:"; break;
                case 25: result = "Incorrect DVR Address"; break;
                case 26: result = "Insufficient System Memory"; break;
                case 27: result = "DVR Not Exist or IP error"; break;
                case 28: result = "Internal Error"; break;
                // Some messages carry an embedded newline, so the display must handle multi-line
                // strings. For example, id 29 splits in English but not in Chinese or Italian.
                case 29: result = "No Permission\nto Access Network"; break;
                case 30: result = "Incorrect Account ID\nor Password"; break;
                case 31: result = "DVR model is not supported"; break;
                case 32: result = "OK"; break;
                case 33: result = "Cancel"; break;
                case 34: result = "Input"; break;
                case 35: result = "Select"; break;
                case 36: result = "Close"; break;
                case 37: result = "Page"; break;
                case 38: result = "Prev"; break;
                // Prev and Next (38, 39) follow Page (37) as the paging controls.
                case 39: result = "Next"; break;
                default: break;
            }
        } else if (AppState.language == 1) {
            switch (id) {
                // The Chinese literals are non-ASCII, so the source file must be read with its own
                // encoding for them to come out intact.
                case 1:  result = "開始連線"; break;
                case 2:  result = "登入設定"; break;
                case 3:  result = "選擇語系"; break;
                case 4:  result = "使用說明"; break;
                case 5:  result = "結束離開"; break;
                case 6:  result = "位置群組"; break;
                case 7:  result = "DVR 位址"; break;
                case 8:  result = "DVR 網路埠"; break;
                case 9:  result = "帳號名稱"; break;
                case 10: result = "帳號密碼"; break;
                case 11: result = "按鍵"; break;
                case 12: result = "系統"; break;
                case 13: result = "鍵盤鎖定"; break;
                case 14: result = "鍵盤解鎖"; break;
                case 15: result = "旋轉螢幕"; break;
                case 16: result = "結束連線"; break;
                case 17: result = "DVR 資訊"; break;
                case 18: result = "DVR 型號:"; break;
                case 19: result = "韌體版本:"; break;
                case 20: result = "螢幕格式:"; break;
                case 21: result = "頻道數量:"; break;
                case 22: result = "DVR 位址:"; break;
                case 23: result = "DVR 網路埠:"; break;
                case 24: result = "帳號名稱:"; break;
                case 25: result = "DVR 位址輸入錯誤"; break;
                case 26: result = "系統記憶體不足"; break;
                // Line breaks are placed per language: id 27 breaks here and in Italian but is one
                // line in English.
                case 27: result = "DVR 尚未開機\n或不存在"; break;
                case 28: result = "系統程式錯誤"; break;
                case 29: result = "網路安全權限錯誤"; break;
                case 30: result = "帳號名稱或密碼錯誤"; break;
                case 31: result = "不支援的\nDVR 傳輸協定"; break;
                case 32: result = "確定"; break;
                case 33: result = "取消"; break;
                case 34: result = "輸入"; break;
                case 35: result = "選擇"; break;
                case 36: result = "關閉"; break;
                // Id 37 is a single character here, the shortest text in the table.
                case 37: result = "頁"; break;
                case 38: result = "上頁"; break;
                case 39: result = "下頁"; break;
                default: break;
            }
        } else if (AppState.language == 2) {
            // This is the last branch; any other language value, including negatives, matches none
            // and returns the empty string.
            switch (id) {
                case 1:  result = "Connetti DVR"; break;
                case 2:  result = "Imposta Login"; break;
                case 3:  result = "Linguaggio"; break;
                case 4:  result = "Aiuto"; break;
                case 5:  result = "Uscita"; break;
                // Italian reuses the English words for ids 6, 7, 9, 10, 22, 24 and 32.
                case 6:  result = "Group"; break;
                case 7:  result = "DVR IP"; break;
                case 8:  result = "DVR Porta"; break;
                case 9:  result = "Account ID"; break;
                case 10: result = "Password"; break;
                case 11: result = "Tasto"; break;
                case 12: result = "Sistema"; break;
                case 13: result = "Blocca Tastiera"; break;
                case 14: result = "Sblocca Tastiera"; break;
                case 15: result = "Ruota Visuale"; break;
                case 16: result = "Disconnetti"; break;
                case 17: result = "Info DVR"; break;
                case 18: result = "Modello DVR:"; break;
                case 19: result = "Ver.Firmware:"; break;
                case 20: result = "Tipo Video:"; break;
                case 21: result = "Numero Telecamere:"; break;
                case 22: result = "DVR IP:"; break;
                case 23: result = "DVR Porta:"; break;
                case 24: result = "Account ID:"; break;
                case 25: result = "Indirizzo DVR Errato"; break;
                // Id 26 breaks into two lines only in Italian.
                case 26: result = "Memoria\nSistema Insufficiente"; break;
                case 27: result = "DVR inesistente\no IP errato"; break;
                case 28: result = "Errore Interno"; break;
                case 29: result = "Accesso al Network negato"; break;
                case 30: result = "Errato Account ID\no Password"; break;
                case 31: result = "Modello DVR\nnon supportato"; break;
                case 32: result = "OK"; break;
                case 33: result = "Annulla"; break;
                case 34: result = "Inserisci"; break;
                case 35: result = "Seleziona"; break;
                case 36: result = "Chiudi"; break;
                case 37: result = "Pagina"; break;
                case 38: result = "Precedente"; break;
                // The Italian paging words are several times longer than the English ones, so
                // widths cannot be sized from the English text alone.
                case 39: result = "Successivo"; break;
                default: break;
            }
        }
        return result;
    }
}
