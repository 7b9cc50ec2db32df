/*
 * Torch controller whose torch state is built lazily from a TorchStateInitializer bound to this
 * controller. The static flag is set once, when the class loads, from whether the quirk registry
 * holds the quirk that closes the torch after image capture.
 */
package unnamed;

import androidx.camera.camera2.compat.quirk.TorchIsClosedAfterImageCapturingQuirk;

public final class TorchQuirkController implements TorchController {
   public static final boolean torchClosesAfterCapture =
         QuirkRegistry.instance().get(TorchIsClosedAfterImageCapturingQuirk.class) != null;

   public final CameraHandle camera;
   public final LazyValue torchState$delegate;

   public TorchQuirkController(CameraContext context, CameraHandle camera, Dispatcher scope, SettingsSource settingsRepository) {
      super();
      this.camera = camera;
      CameraIdProvider idProvider = new CameraIdProvider(context, 1);
      new LazyValue(idProvider);
      TorchStateInitializer initializer = new TorchStateInitializer(12, this);
      this.torchState$delegate = new LazyValue(initializer);
   }

   /**
    * Only forces the lazy torch state to be created on the first call.
    */
   @Override
   public final void onTorchChanged(int lensFacing) {
      ((TorchState)this.torchState$delegate.getValue()).getClass();
   }
}
