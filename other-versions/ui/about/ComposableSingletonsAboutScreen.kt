/*
 * Keeps each about-screen composable body in one stored lambda, created once when the object
 * initialises, so every read returns the same instance.
 */
package fr.welvanix.noxely.ui.about

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAboutScreen {
  /**
   * Plain lambdas take no receiver, while LazyItemScope ones can only run inside a lazy list item.
   */
  internal val lambda1: @Composable () -> Unit = @Composable { aboutScreenLambda1() }

  /**
   * Field numbers do not match the functions they wrap: lambda2 calls aboutScreenLambda4 and
   * lambda10 calls aboutScreenLambda2.
   */
  internal val lambda2: @Composable () -> Unit = @Composable { aboutScreenLambda4() }

  internal val lambda3: @Composable LazyItemScope.() -> Unit = @Composable { aboutScreenLambda5() }

  internal val lambda4: @Composable LazyItemScope.() -> Unit = @Composable { aboutScreenLambda6() }

  /**
   * lambda3, lambda5 and lambda6 all draw the same 16 dp spacer.
   */
  internal val lambda5: @Composable LazyItemScope.() -> Unit = @Composable { aboutScreenLambda7() }

  internal val lambda6: @Composable LazyItemScope.() -> Unit = @Composable { aboutScreenLambda8() }

  internal val lambda7: @Composable LazyItemScope.() -> Unit = @Composable { aboutScreenLambda9() }

  internal val lambda8: @Composable LazyItemScope.() -> Unit = @Composable { aboutScreenLambda10() }

  internal val lambda9: @Composable () -> Unit = @Composable { aboutScreenLambda11() }

  internal val lambda10: @Composable () -> Unit = @Composable { aboutScreenLambda2() }

  internal val lambda11: @Composable LazyItemScope.() -> Unit = @Composable { aboutScreenLambda3() }
}
