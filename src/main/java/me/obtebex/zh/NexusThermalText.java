/*
 * Returns thermal-protection settings text in the language chosen in NexusLocale. Each row of the
 * table is one language, and row 0 is English. The columns, in order, are the section title, the
 * keep-full-shadows choice, the hide-shadows-when-hot choice, and the note that thermal data needs
 * Android 10. The row order must match the indices that NexusLocale.selectedIndex returns.
 */
package me.obtebex.zh;

import android.content.Context;

final class NexusThermalText
{
  private static final String[][] TEXT = {
    {"Thermal protection", "Keep full shadows", "Temporarily hide volume shadows when hot", "Thermal feedback requires Android 10 or later."},
    {"الحماية من الحرارة", "الحفاظ على الظلال كاملة", "إخفاء الظلال الحجمية مؤقتًا عند ارتفاع الحرارة", "مراقبة الحرارة تحتاج أندرويد 10 أو أحدث."},
    {"Protection thermique", "Conserver toutes les ombres", "Masquer temporairement les ombres volumétriques à chaud", "Le suivi thermique nécessite Android 10 ou ultérieur."},
    {"Wärmeschutz", "Alle Schatten beibehalten", "Volumenschatten bei Hitze vorübergehend ausblenden", "Temperaturdaten erfordern Android 10 oder neuer."},
    {"Protección térmica", "Mantener todas las sombras", "Ocultar temporalmente sombras volumétricas con calor", "La información térmica requiere Android 10 o posterior."},
    {"Protezione termica", "Mantieni tutte le ombre", "Nascondi temporaneamente le ombre volumetriche con il calore", "Il monitoraggio termico richiede Android 10 o successivo."},
    {"Proteção térmica", "Manter todas as sombras", "Ocultar sombras volumétricas temporariamente com calor", "O monitoramento térmico requer Android 10 ou posterior."},
    {"Защита от перегрева", "Сохранить все тени", "Временно скрывать объёмные тени при перегреве", "Данные о нагреве доступны с Android 10."},
    {"Захист від перегрівання", "Зберігати всі тіні", "Тимчасово приховувати об’ємні тіні при перегріванні", "Дані про нагрівання доступні з Android 10."},
    {"Ochrona przed przegrzaniem", "Zachowaj wszystkie cienie", "Tymczasowo ukrywaj cienie wolumetryczne podczas przegrzania", "Dane termiczne wymagają Androida 10 lub nowszego."},
    {"Isı koruması", "Tüm gölgeleri koru", "Isınınca hacim gölgelerini geçici olarak gizle", "Isı bilgisi Android 10 veya üzerini gerektirir."},
    {"\u0645\u062d\u0627\u0641\u0638\u062a \u062f\u0631 \u0628\u0631\u0627\u0628\u0631 \u06af\u0631\u0645\u0627",
      "\u062d\u0641\u0638 \u0647\u0645\u0647\u0654 \u0633\u0627\u06cc\u0647\u200c\u0647\u0627",
      "\u067e\u0646\u0647\u0627\u0646 \u06a9\u0631\u062f\u0646 \u0645\u0648\u0642\u062a \u0633\u0627\u06cc\u0647\u200c\u0647\u0627\u06cc \u062d\u062c\u0645\u06cc \u0647\u0646\u06af\u0627\u0645 \u06af\u0631\u0645\u0627",
      "\u067e\u0627\u06cc\u0634 \u06af\u0631\u0645\u0627 \u0628\u0647 \u0627\u0646\u062f\u0631\u0648\u06cc\u062f \u06f1\u06f0 \u06cc\u0627 \u062c\u062f\u06cc\u062f\u062a\u0631 \u0646\u06cc\u0627\u0632 \u062f\u0627\u0631\u062f."},
    {"발열 보호", "모든 그림자 유지", "뜨거울 때 볼륨 그림자 일시 숨기기", "발열 정보는 Android 10 이상에서 지원됩니다."},
    {"过热保护", "保留全部阴影", "过热时暂时隐藏体积阴影", "温度状态需要 Android 10 或更高版本。"},
    {"過熱保護", "保留全部陰影", "過熱時暫時隱藏體積陰影", "溫度狀態需要 Android 10 或更新版本。"}
  };

  static String get(Context context, int key)
  {
    // An index outside the table falls back to row 0, so an unknown language shows English. For
    // example, -1 or 15 both pick row 0.
    int row = NexusLocale.selectedIndex(context);
    if (row < 0 || row >= TEXT.length)
      row = 0;
    // key selects the column and must be 0 to 3.
    return TEXT[row][key];
  }
}
