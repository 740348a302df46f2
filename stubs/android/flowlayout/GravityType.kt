// Part of the flow layout stand-in (com.xiaofeng.flowlayoutmanager.FlowLayoutManager): how rows are aligned.
package flowlayout

enum class GravityType { LEFT }
