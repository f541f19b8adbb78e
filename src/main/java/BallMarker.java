/*
 * Shows a ball model whose material color follows one entry of the ball tables in GameData, taken
 * from the standard set or the custom set depending on a flag. setIndexAndAlternate switches the
 * entry and recolors the mesh. activate and deactivate turn the entry's texture on and off. A
 * texture loaded through the engine while highlighted is released when the entry changes, on
 * deactivate and on dispose, and the highlighted flag keeps these load and release calls paired.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Material;

public class BallMarker extends Animation {
 
  /**
   * Row into the active ball tables; a value outside 0 to the table count skips all texture and
   * color work.
   */
  public int index = 0;
  public boolean useAlternate = false;
  public boolean highlighted = false;
  
  public BallMarker(Engine popupEngine) {
    super(popupEngine);
    initAppearance();        
    // Starting at -1 stops setIndex(0) from returning early on the unchanged-value check, so the
    // first color is applied.
    index = -1;
    setIndex(0);
  }
  
  public void dispose() {
    // Releases the texture of a highlighted ball before the base class tears down.
    deactivate();
    super.dispose();
  }
  
  public void setIndex(int newIndex) {
    
    setIndexAndAlternate(newIndex, false);
  }
  
 
  public void setIndexAndAlternate(int newIndex, boolean useAlternate) {
    // Both the row and the table choice must match to skip; the same row in the other set still
    // recolors.
    if (this.index == newIndex && useAlternate == this.useAlternate) {
      return;
    }
    
    int numRows = GameData.ballCount;
    byte[] ballTypes = GameData.ballImages;
    int[] ballColors = GameData.ballColors;
    
    // Tables are picked from the old flag here, because the texture to release belongs to the
    // previous entry.
    if (this.useAlternate) {
      
      numRows = GameData.customBallCount;
      ballTypes = GameData.customBallImages;
      ballColors = GameData.customBallColors;
    }
   
    if (this.highlighted  &&  this.index >= 0  &&  this.index < numRows) {
      try {
       
        engine.releaseTexture( ConcreteApplication.ballImageNames[ballTypes[this.index]] );
      } catch (Exception e) {
        e.printStackTrace();
      }
      
      
    }
  
    this.index = newIndex;
    this.useAlternate = useAlternate;
   
    // Tables are picked again, now from the new flag, for loading and coloring.
    if (this.useAlternate) {
      numRows = GameData.customBallCount;
      ballTypes = GameData.customBallImages;
      ballColors = GameData.customBallColors;
    } else {
      
      numRows = GameData.ballCount;
      ballTypes = GameData.ballImages;
      ballColors = GameData.ballColors;
    }
    
    if (this.index >= 0  &&  this.index < numRows) {
      if (this.highlighted) {
          try {
           
            engine.loadTexture( ConcreteApplication.ballImageNames[ballTypes[index]] );
          } catch (Exception e) {
            e.printStackTrace();
          }
          
          
          setTexture( ConcreteApplication.ballImageNames[ballTypes[this.index]]  );
      }
      
      
      
   
      final int color = ballColors[this.index];
      // each channel at a quarter of its brightness
      final int dim = ((((color >> 16) & 0xff)/4)<<16) | ((((color >> 8) & 0xff)/4)<<8) | ((color & 0xff)/4);
      // Only appearance 0 is recolored; appearance 1 carries the blended pass set up in
      // initAppearance.
      Material mat =  getMesh().getAppearance(0).getMaterial();
      if ( mat != null ) {
        mat.setColor( Material.AMBIENT, dim );
        mat.setColor( Material.DIFFUSE, color );
      }

    }
  }
  
  public int getIndex() {
    return this.index;
  }   
  
 
  public void initAppearance() {    
    
    loadModel("/ball-jsr", true);
    
      // set the alpha passes of the model
      CompositingMode cmpMode = new CompositingMode();
      // The second appearance gets alpha blending and a negative depth offset, which in M3G pulls
      // its depth toward the viewer so it draws over geometry that coincides with the first.
      cmpMode.setBlending(CompositingMode.ALPHA);
      cmpMode.setDepthOffset(-1, -1);
      Appearance ap = getMesh().getAppearance(1);
      ap.setCompositingMode(cmpMode);
  }
  
 
  public void activate() {
    
    
    //get the data for the currently active ball data
    final int numRows;
    final byte[] ballTypes;
    final int[] ballColors;
    if (!this.useAlternate) {
     numRows = GameData.ballCount;
     ballTypes = GameData.ballImages;
     ballColors = GameData.ballColors;
    }else {
     numRows = GameData.customBallCount;
     ballTypes = GameData.customBallImages;
     ballColors = GameData.customBallColors;
    }
    
    
   
    if ( !this.highlighted ) {
      // Set first so a second activate does nothing and the texture is loaded once.
      this.highlighted = true;
    
      if (this.index >= 0  &&  this.index < numRows) {
        // turn on the texture for this ball
        
        try {
          
          engine.loadTexture( ConcreteApplication.ballImageNames[ballTypes[index]] );
        } catch (Exception e) {
          e.printStackTrace();
        }
        
        setTexture( ConcreteApplication.ballImageNames[ballTypes[this.index]]  );
      }
    }
  }
  
  public void deactivate() {
    
    // remove this ball's texture from the model & prevent a duplicate call
  //get the data for the currently active ball data
    final int numRows;
    final byte[] ballTypes;
    final int[] ballColors;
    if (!this.useAlternate) {
     numRows = GameData.ballCount;
     ballTypes = GameData.ballImages;
     ballColors = GameData.ballColors;
    }else {
     numRows = GameData.customBallCount;
     ballTypes = GameData.customBallImages;
     ballColors = GameData.customBallColors;
    }
    if ( this.highlighted ) {
      // Cleared first so a repeated deactivate does not release twice; the texture is removed from
      // the model before the engine releases it.
      this.highlighted = false;
      
      if (this.index >= 0  &&  this.index < numRows) {
        setTexture((String)null);
        // turn off the texture for this ball
        try {
          
          engine.releaseTexture( ConcreteApplication.ballImageNames[ballTypes[this.index]] );
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }
  
}
