package com.ixrefen.flutter.plugin.bmap
