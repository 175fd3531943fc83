/*
 * Keeps the screen's fixed composable content in fields of one object, so every composition reads
 * the same instance instead of allocating a new lambda. The fields take three shapes: RowScope
 * content, LazyItemScope content, and one lambda with no receiver. Four are plain Kotlin lambdas
 * that each render one constant Text. The other twelve wrap a separate singleton block through
 * composableLambdaInstance.
 */
package com.jallato.mobile.wechat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambdas of the WeChat screen, created once and reused across recompositions.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$WechatActivityKt` {
    /**
     * The RowScope receiver type lets this be passed to any slot that takes Row-scoped content.
     */
    internal val `lambda$1862339977`: @Composable RowScope.() -> Unit = { Text("\u8fd4\u56de") }
    /**
     * composableLambdaInstance takes a key, a tracked flag and a block; with the flag false the
     * wrapper gets no recompose scope of its own, which holds because a singleton INSTANCE
     * captures no local state. The unchecked cast to explicit Composer and Int parameters is what
     * the class-level suppression covers.
     */
    internal val `lambda$_606073421` = composableLambdaInstance(-606073421, false, `ComposableSingletons$WechatActivityKt$8`.INSTANCE) as (LazyItemScope, Composer, Int) -> Unit
    internal val `lambda$1948093275`: @Composable RowScope.() -> Unit = { Text("\u4fdd\u5b58\u8bbe\u7f6e") }
    internal val `lambda$_1115184252` = composableLambdaInstance(-1115184252, false, `ComposableSingletons$WechatActivityKt$1`.INSTANCE) as (RowScope, Composer, Int) -> Unit
    /**
     * Same wrapping as the other keyed fields; only the receiver type decides which slots accept
     * it.
     */
    internal val `lambda$1533520336` = composableLambdaInstance(1533520336, false, `ComposableSingletons$WechatActivityKt$lambda$1533520336$1`.INSTANCE) as (LazyItemScope, Composer, Int) -> Unit
    internal val `lambda$_918085576` = composableLambdaInstance(-918085576, false, `ComposableSingletons$WechatActivityKt$10`.INSTANCE) as (LazyItemScope, Composer, Int) -> Unit
    internal val `lambda$_645781586` = composableLambdaInstance(-645781586, false, `ComposableSingletons$WechatActivityKt$9`.INSTANCE) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_204887657` = composableLambdaInstance(-204887657, false, `ComposableSingletons$WechatActivityKt$5`.INSTANCE) as (LazyItemScope, Composer, Int) -> Unit
    internal val `lambda$1751455228`: @Composable RowScope.() -> Unit = { Text("\u624b\u52a8\u52a0\u5fae\u4fe1 \u00b7 \u590d\u5236\u624b\u673a\u53f7\u5e76\u6253\u5f00\u5fae\u4fe1") }
    internal val `lambda$2086567638`: @Composable RowScope.() -> Unit = { Text("\u6211\u5df2\u624b\u52a8\u53d1\u9001\u7533\u8bf7") }
    internal val `lambda$_223621536` = composableLambdaInstance(-223621536, false, `ComposableSingletons$WechatActivityKt$7`.INSTANCE) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$1148231241` = composableLambdaInstance(1148231241, false, `ComposableSingletons$WechatActivityKt$lambda$1148231241$1`.INSTANCE) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_1427739196` = composableLambdaInstance(-1427739196, false, `ComposableSingletons$WechatActivityKt$3`.INSTANCE) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_178483195` = composableLambdaInstance(-178483195, false, `ComposableSingletons$WechatActivityKt$4`.INSTANCE) as (RowScope, Composer, Int) -> Unit
    internal val `lambda$_1148373693` = composableLambdaInstance(-1148373693, false, `ComposableSingletons$WechatActivityKt$2`.INSTANCE) as (RowScope, Composer, Int) -> Unit
    /**
     * With no receiver this is the only field usable as plain composable content with no scope.
     */
    internal val `lambda$_2129381922` = composableLambdaInstance(-2129381922, false, `ComposableSingletons$WechatActivityKt$6`.INSTANCE) as (Composer, Int) -> Unit
}
