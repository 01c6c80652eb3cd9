package com.ixrefen.flutter.plugin.arcface

/**
 * 状态枚举
 */
enum class ViewStatus {
    //默认
    DEFAULT,

    //警告
    WARNING,

    //成功
    SUCCESS;
}
