// Part of the flow layout stand-in (com.xiaofeng.flowlayoutmanager.FlowLayoutManager): how rows are aligned.
package com.xiaofeng.flowlayoutmanager

enum class Alignment { LEFT }
