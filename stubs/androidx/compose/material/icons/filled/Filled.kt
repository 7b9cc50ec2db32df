// Stand-in for the filled Material icons: plain solid shapes.
package androidx.compose.material.icons.filled

import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Each read builds a new ImageVector here, unlike Material's single cached one.
 */
val Icons.Filled.Close: ImageVector get() = ImageVector("Close", ImageVector.Shape.CROSS)
val Icons.Filled.KeyboardArrowDown: ImageVector get() = ImageVector("KeyboardArrowDown", ImageVector.Shape.TRIANGLE_DOWN)
val Icons.Filled.KeyboardArrowUp: ImageVector get() = ImageVector("KeyboardArrowUp", ImageVector.Shape.TRIANGLE_UP)
