// Stand-in for the outlined Material icons: plain solid shapes.
package androidx.compose.material.icons.outlined

import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.vector.ImageVector

val Icons.Outlined.Layers: ImageVector get() = ImageVector("Layers", ImageVector.Shape.DIAMOND)
val Icons.Outlined.LocalFireDepartment: ImageVector get() = ImageVector("LocalFireDepartment", ImageVector.Shape.TRIANGLE_UP)
