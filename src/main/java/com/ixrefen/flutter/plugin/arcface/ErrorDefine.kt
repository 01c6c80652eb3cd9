/*
 * Turns numeric error codes from the face engine, its activation step and its network calls into
 * readable Chinese messages. A singleton object fills one HashMap in its initializer, which runs
 * on first access, and getErrorMsg only reads from that table. Callers need no setup call first.
 */
package com.ixrefen.flutter.plugin.arcface

object ErrorDefine {
    /**
     * Written only inside init, so after the object is first touched the table is fixed and every
     * lookup sees the same entries.
     */
    private val ERRORS = HashMap<Int, String>()
    init {
        // Codes not put here, such as 1, have no entry and fall through to the fallback text in
        // getErrorMsg.
        ERRORS[0] = "成功"
        ERRORS[2] = "无效的参数"
        ERRORS[3] = "引擎不支持"
        ERRORS[4] = "内存不足"
        ERRORS[5] = "状态错误"
        ERRORS[6] = "用户取消相关操作"
        ERRORS[7] = "操作时间过期"
        ERRORS[8] = "用户暂停操作"
        ERRORS[9] = "缓冲上溢"
        ERRORS[10] = "缓冲下溢"
        ERRORS[11] = "存贮空间不足"
        ERRORS[12] = "组件不存在"
        ERRORS[13] = "全局数据不存在"

        // 激活错误码
        ERRORS[28673] = "无效的AppId"
        ERRORS[28674] = "无效的SDKkey"
        ERRORS[28675] = "AppId和SDKKey不匹配"
        ERRORS[28676] = "SDKKey和使用的SDK不匹配"
        ERRORS[28677] = "系统版本不被当前SDK所支持"
        ERRORS[28678] = "SDK有效期过期"

        // This group has no heading of its own; the keys are only grouped by numeric ranges, and
        // the order of puts does not matter.
        ERRORS[73729] = "无效的输入内存"
        ERRORS[73730] = "无效的输入图像参数"
        ERRORS[73731] = "无效的脸部信息"
        ERRORS[73732] = "当前设备无GPU可用"
        ERRORS[73733] = "待比较的两个人脸特征的版本不一致"
        ERRORS[81921] = "人脸特征检测错误未知"
        ERRORS[81922] = "人脸特征检测内存错误"
        ERRORS[81923] = "人脸特征检测格式错误"
        ERRORS[81924] = "人脸特征检测参数错误"
        ERRORS[81925] = "人脸特征检测结果置信度低"
        // PROCESS专有错误码
        ERRORS[86017] = "Engine不支持的检测属性"
        ERRORS[86018] = "需要检测的属性未初始化"
        ERRORS[86019] = "待获取的属性未在process中处理过"
        ERRORS[86020] = "PROCESS不支持的检测属性"
        ERRORS[86021] = "无效的输入图像"
        // This is the same text as 73731, so a message alone cannot be traced back to a single
        // code.
        ERRORS[86022] = "无效的脸部信息"

        // 权限、SDK激活
        ERRORS[90113] = "SDK激活失败，请打开读写权限"
        ERRORS[90114] = "SDK已激活"
        ERRORS[90115] = "SDK未激活"
        // 权限、联网错误码
        ERRORS[94209] = "无法解析主机地址,请检查网络后重试"
        ERRORS[94210] = "无法连接服务器,请检查网络后重试"
        ERRORS[94211] = "网络连接超时,请检查网络后重试"
        ERRORS[94212] = "网络未知错误,请检查网络后重试"
        ERRORS[131073] = "激活文件不存在"
        ERRORS[131074] = "包名不匹配"
        ERRORS[131075] = "包签名不匹配"
        ERRORS[131076] = "设备不匹配，请重新激活"
        ERRORS[131077] = "当前设备时间不正确，请调整设备时间"
        ERRORS[131078] = "激活数据被破坏,请删除激活文件后再试"
        ERRORS[131079] = "激活文件与SDK版本不匹配,请重新激活"
        ERRORS[131080] = "SDK签名校验错误"
        ERRORS[135169] = "操作系统版本不支持"
        ERRORS[135170] = "包授权已过期"
        ERRORS[135171] = "detectFaceScaleVal不支持"
        ERRORS[135172] = "激活文件与SDK基础信息不匹配"
        ERRORS[139265] = "颜色空间不支持"
        ERRORS[139266] = "图片宽高不支持"
        ERRORS[139267] = "检测模型不支持"
        ERRORS[139268] = "文件版本号不匹配"
        ERRORS[143361] = "请求数据格式错误"
        ERRORS[143362] = "请校准设备时间和时区"
        ERRORS[143363] = "APPID||SDKKEY||PACKAGEID存在格式错误"
        ERRORS[143364] = "APPID、PACKAGEID组合不存在"
        ERRORS[143365] = "APPID、PACKAGEID组合授权已过期"
        ERRORS[143366] = "包签名验证不通过"
        ERRORS[143367] = "非法请求,请稍候重试"
        ERRORS[143368] = "服务端签名校验错误"
        ERRORS[143369] = "服务端解密失败"
        ERRORS[143370] = "短时间\u2f24量请求会被封禁,请30分钟之后再试"
        ERRORS[143371] = "激活数据保存异常"
        ERRORS[143372] = "服务端未知错误"
        ERRORS[143373] = "有效期内授权次数已超出"
        // READ_PHONE_STATE 权限被拒绝的时候返回此错误码
        ERRORS[147457] = "READ_PHONE_STATE权限被拒绝"
        // INTERNET 权限被拒绝的时候返回此错误码
        ERRORS[147458] = "INTERNET权限被拒绝"
    }

    /**
     * containsKey guards getValue, which would otherwise throw on a missing key, so the result is
     * never null. For example, 90114 returns its stored text, while -1 returns "人脸识别未知错误:-1".
     */
    fun getErrorMsg(errCode: Int) = if (ERRORS.containsKey(errCode)) ERRORS.getValue(errCode) else "人脸识别未知错误:$errCode"
}
