/*
 * Holds five groups of three parallel public arrays, one_ through five_, where the same index in a
 * group's _title, _content and _mp4 arrays gives one phrase: its English text, its Chinese text
 * with pinyin in brackets, and a relative path to its audio clip. Nothing here is computed and
 * readers index the arrays directly, so the three arrays of a group must stay equal in length and
 * in order.
 */
package com.dalnevio.chinatrainsV2.utils;

/**
 * The five phrase lists of CPActivity: title, content and asset clip of each row. CPActivity shows
 * length - 1 rows, so each array ends with one entry past its last row.
 */
public class StringArray {
    /**
     * Each array holds six entries, the last one empty; a new phrase goes before that empty entry
     * in all three arrays of its group, or titles, texts and clips fall out of step.
     */
    public static String[] one_title = {"Hello", "Thank you", "Sorry", "I don't understand",
            "How much is it?", ""};
    public static String[] one_content = {"你好 (Nǐ hǎo)", "谢谢 (Xièxie)", "对不起 (Duìbuqǐ)",
            "我听不懂 (Wǒ tīng bu dǒng)", "多少钱？(Duōshao qián?)", ""};
    /**
     * Clip paths are the group name plus a 1-based number, so index 0 maps to phrases/one_1.wav
     * and index 4 to phrases/one_5.wav.
     */
    public static String[] one_mp4 = {"phrases/one_1.wav", "phrases/one_2.wav", "phrases/one_3.wav",
            "phrases/one_4.wav", "phrases/one_5.wav", ""};
    /**
     * The fields are static and not final, so a reassignment or an edit to an element is seen by
     * every reader.
     */
    public static String[] two_title = {"Where is the ticket office?", "I want to collect my ticket.",
            "Which waiting room is for this train?", "Has boarding started?", "Where is the exit?", ""};
    public static String[] two_content = {"售票处在哪里？(Shòupiàochù zài nǎlǐ?)", "我要取票。(Wǒ yào qǔ piào.)",
            "这趟车在哪个候车室？(Zhè tàng chē zài nǎge hòuchēshì?)", "开始检票了吗？(Kāishǐ jiǎnpiào le ma?)",
            "出口在哪里？(Chūkǒu zài nǎlǐ?)", ""};
    public static String[] two_mp4 = {"phrases/two_1.wav", "phrases/two_2.wav", "phrases/two_3.wav",
            "phrases/two_4.wav", "phrases/two_5.wav", ""};
    public static String[] three_title = {"Where is my seat?", "Excuse me, this is my seat.",
            "Where is the dining car?", "Is there hot water?", "What is the next station?", ""};
    public static String[] three_content = {"我的座位在哪里？(Wǒ de zuòwèi zài nǎlǐ?)",
            "不好意思，这是我的座位。(Bù hǎoyìsi, zhè shì wǒ de zuòwèi.)", "餐车在哪里？(Cānchē zài nǎlǐ?)",
            "有开水吗？(Yǒu kāishuǐ ma?)", "下一站是哪里？(Xià yí zhàn shì nǎlǐ?)", ""};
    public static String[] three_mp4 = {"phrases/three_1.wav", "phrases/three_2.wav", "phrases/three_3.wav",
            "phrases/three_4.wav", "phrases/three_5.wav", ""};
    public static String[] four_title = {"Where is the toilet?", "Turn left", "Turn right",
            "Go straight ahead", "Please take me to this address.", ""};
    public static String[] four_content = {"厕所在哪里？(Cèsuǒ zài nǎlǐ?)", "左转 (Zuǒ zhuǎn)", "右转 (Yòu zhuǎn)",
            "一直走 (Yìzhí zǒu)", "请带我去这个地址。(Qǐng dài wǒ qù zhège dìzhǐ.)", ""};
    public static String[] four_mp4 = {"phrases/four_1.wav", "phrases/four_2.wav", "phrases/four_3.wav",
            "phrases/four_4.wav", "phrases/four_5.wav", ""};
    public static String[] five_title = {"Help!", "Please call the police.", "I need a doctor.",
            "I lost my passport.", "Where is the hospital?", ""};
    public static String[] five_content = {"救命！(Jiùmìng!)", "请报警。(Qǐng bàojǐng.)", "我需要医生。(Wǒ xūyào yīshēng.)",
            "我的护照丢了。(Wǒ de hùzhào diū le.)", "医院在哪里？(Yīyuàn zài nǎlǐ?)", ""};
    public static String[] five_mp4 = {"phrases/five_1.wav", "phrases/five_2.wav", "phrases/five_3.wav",
            "phrases/five_4.wav", "phrases/five_5.wav", ""};
}
