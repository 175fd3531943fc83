// The compiled content lambdas of the WeChat screen, whose source is not in this commit:
// ComposableSingletons needs each to exist with an INSTANCE of the lowered type its cast names.
// Nothing shows the WeChat screen, so they draw nothing.
package com.jallato.mobile.wechat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

internal abstract class RowContent : (RowScope, Composer, Int) -> Unit {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = Unit
}

internal abstract class ItemContent : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) = Unit
}

internal abstract class PlainContent : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) = Unit
}

internal class `ComposableSingletons$WechatActivityKt$1` : RowContent() {
    companion object { val INSTANCE = `ComposableSingletons$WechatActivityKt$1`() }
}

internal class `ComposableSingletons$WechatActivityKt$2` : RowContent() {
    companion object { val INSTANCE = `ComposableSingletons$WechatActivityKt$2`() }
}

internal class `ComposableSingletons$WechatActivityKt$3` : RowContent() {
    companion object { val INSTANCE = `ComposableSingletons$WechatActivityKt$3`() }
}

internal class `ComposableSingletons$WechatActivityKt$4` : RowContent() {
    companion object { val INSTANCE = `ComposableSingletons$WechatActivityKt$4`() }
}

internal class `ComposableSingletons$WechatActivityKt$5` : ItemContent() {
    companion object { val INSTANCE = `ComposableSingletons$WechatActivityKt$5`() }
}

internal class `ComposableSingletons$WechatActivityKt$6` : PlainContent() {
    companion object { val INSTANCE = `ComposableSingletons$WechatActivityKt$6`() }
}

internal class `ComposableSingletons$WechatActivityKt$7` : RowContent() {
    companion object { val INSTANCE = `ComposableSingletons$WechatActivityKt$7`() }
}

internal class `ComposableSingletons$WechatActivityKt$8` : ItemContent() {
    companion object { val INSTANCE = `ComposableSingletons$WechatActivityKt$8`() }
}

internal class `ComposableSingletons$WechatActivityKt$9` : RowContent() {
    companion object { val INSTANCE = `ComposableSingletons$WechatActivityKt$9`() }
}

internal class `ComposableSingletons$WechatActivityKt$10` : ItemContent() {
    companion object { val INSTANCE = `ComposableSingletons$WechatActivityKt$10`() }
}

internal class `ComposableSingletons$WechatActivityKt$lambda$1148231241$1` : RowContent() {
    companion object { val INSTANCE = `ComposableSingletons$WechatActivityKt$lambda$1148231241$1`() }
}

internal class `ComposableSingletons$WechatActivityKt$lambda$1533520336$1` : ItemContent() {
    companion object { val INSTANCE = `ComposableSingletons$WechatActivityKt$lambda$1533520336$1`() }
}
