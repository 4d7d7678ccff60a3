package com.oblano.color.vm

/**
 * Five fixed mood options, each with a short key, a display label and a first-person opening
 * message.
 */
val COMPANION_MOODS = listOf(
    MoodOption("mist", "有些疲惫", "今天感觉有些累，想找个安静的地方喘口气，能陪我聊聊天吗？"),
    MoodOption("thought", "思绪繁杂", "最近脑子里事情有点多，心里乱糟糟的，想找你倾诉一下。"),
    MoodOption("sun", "平静放空", "现在心情还算平静，想随便聊点轻松温柔的话题。"),
    MoodOption("sparkle", "分享喜悦", "今天遇到了一件挺开心的小事，第一时间想分享给你听！"),
    MoodOption("moon", "深夜失眠", "夜深了还有点睡不着，能用温柔平静的语气陪我聊几句吗？")
)

/**
 * 图片风格标签（显示名 / 注入 prompt 的风格描述）。
 */
val IMAGE_STYLE_TAGS = listOf(
    "胶片摄影" to "Kodak Portra 400 胶片质感，自然柔和颗粒，电影级光影",
    "吉卜力治愈" to "吉卜力手绘水彩动画风格，温暖治愈的色彩与云朵光影",
    "赛博霓虹" to "雨夜霓虹反射，冷青与琥珀金电影光效，超清细节",
    "极简水墨" to "东方留白水墨意境，高级莫兰迪低饱和色调，空灵静谧",
    "梦核微光" to "柔和柔焦梦境感，黄昏丁达尔光束，浪漫情绪氛围"
)
