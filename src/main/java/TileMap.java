import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Tile map: parses a scene's map file and draws it, with the atlases, the collision boxes and a
 * cached drawing of the static layers.
 */
public final class TileMap {

	/**
	 * Viewport origin and size in map pixels; setViewport clamps the origin so the view stays
	 * inside the map.
	 */
	private short viewX,viewY;
	private short viewWidth,viewHeight;
	private short mapWidth,mapHeight;
	private byte tileWidth,tileHeight;
	/**
	 * One name per atlas file; an index into this array is also an index into imageData and
	 * images.
	 */
	private String[] imageNames;
	private Image[] images;
	/**
	 * The per-tile arrays below are parallel and indexed by tile index: source atlas, source
	 * rectangle and transform.
	 */
	private byte[] tileImageIndex;
	private short[] tileSrcX,tileSrcY,tileSrcWidth,tileSrcHeight;
	private byte[] tileTransform;
	private Image[] tileImages;
	/**
	 * Sparse layer form: per layer, cell column, cell row and tile index at the same position.
	 * Offsets are bytes read back as 0..255, so each axis holds at most 256 cells.
	 */
	private byte[][] cellOffsetX,cellOffsetY;
	private short[][] cellTileIndex;
	private byte[] layerTypes;
	/**
	 * A negative value (set to -1 by reset) means every layer is static. Zero means every layer is
	 * dynamic. A positive value counts the leading static layers.
	 */
	private byte staticLayerCount;
	private short[] collisionX,collisionY,collisionWidth,collisionHeight;
	private byte[]  collisionType;
	private String  basePath;
	private String  resourcePath;
	private byte[][] imageData;
	private int backgroundColor;
    private Image cacheImage;
    private Graphics cacheGraphics;
    private boolean cacheEnabled = true;
    private boolean cacheValid = false;
    /**
     * Pixel origin of the cached area, always snapped to a tile boundary. Cache pixels wrap around
     * like a ring buffer, so map pixel p sits at p % cacheWidth.
     */
    private short cacheOriginX,cacheOriginY;
    private short cacheWidth,cacheHeight;
    private short cacheTilesWide,cacheTilesHigh;
    private short cacheMargin;
    private boolean validateLayers = true;
    /**
     * Dense layer form, indexed [row][col]. Each entry holds tile index + 1, so 0 marks an empty
     * cell.
     */
    private short[][][] staticLayers;
    private short[][][] dynamicLayers;
    private byte formatVersion;

	/**
	 * Patches an atlas's data, replacing the old colours in it with the new ones.
	 * @param imageName the atlas name
	 * @param oldColors the colours to replace
	 * @param newColors the colours that replace them
	 */
	public final void patchImageData(String imageName, int[] oldColors, int[] newColors){
		int i;
		i = 0;
		while( imageNames!=null && i<imageNames.length ){
			if(imageNames[i].equals(imageName)){
				// The palette patch works on the raw bytes, so it only has an effect between
				// loadImageData and loadImages; loadImages discards imageData.
				imageData[i] = ChunkCodec.replacePalette(imageData[i],oldColors,newColors);
				return;
			}
			i++;
		}
	}

	/**
	 * Tests the given rectangles one by one for overlap with every collision box of type 1.
	 * @param rects rectangles from the world, as x,y,w,h groups
	 * @return true when one of them hits a collision box of type 1, otherwise false
	 */
	public final boolean collides(short[] rects){
		return collidesWith(rects);
	}

	/**
	 * Whether the given rectangles overlap any collision box of type 1.
	 * @param rects rectangles as x,y,w,h groups
	 * @return true on a hit, otherwise false
	 */
	public final boolean collidesWith(short[] rects){
		
		int i,j;
		i = 0;
		while( rects!=null && i<rects.length ){
			j = 0;
			while( collisionX!=null && j<collisionX.length ){
				// rects is a flat list of x,y,w,h groups, so its length must be a multiple of 4.
				// Only collision type 1 blocks; other types are ignored here.
				if(1==collisionType[j] && ScriptParser.intersects(rects[i],rects[i+1],rects[i+2],rects[i+3],
				   collisionX[j],collisionY[j],collisionWidth[j],collisionHeight[j]) ){
					return true;
				}
				j++;
			}
			i = i+4;
		}
		return false;
	}

	/**
	 * Whether a layer is made only of tiles of the standard tile size.
	 * @param layerIndex the layer to check
	 * @return true when every tile of the layer has the standard size, otherwise false
	 */
	private boolean isLayerComplete(int layerIndex){
		int i;
		i = 0;
		// A layer converted to dense form has null cells here and counts as complete.
		while( cellTileIndex!=null && cellTileIndex[layerIndex]!=null && i<cellTileIndex[layerIndex].length ){
			if(tileSrcWidth[cellTileIndex[layerIndex][i]]!=tileWidth){
				return false;
			}
			if(tileSrcHeight[cellTileIndex[layerIndex][i]]!=tileHeight){
				return false;
			}
			i++;
		}
		return true;
	}

	/**
	 * Drops the loaded map data and images and resets the layer mode, ready for the next scene's map.
	 */
	public final void reset(){
		
		mapWidth      = 0;
		mapHeight     = 0;
		tileWidth     = 0;
		tileHeight    = 0;
		images        = null;
		tileImageIndex= null;
		tileSrcX      = null;
		tileSrcY      = null;
		tileSrcWidth  = null;
		tileSrcHeight = null ;
		tileTransform = null;
		tileImages    = null;
		cellOffsetX   = null;
		cellOffsetY   = null;
		cellTileIndex = null;
		// (byte)0xFF is -1, which selects the "all layers static" mode.
		staticLayerCount  = (byte)0xFF;
		collisionX     = null;
		collisionY     = null;
		collisionWidth = null;
		collisionHeight= null;
		collisionType  = null;
		imageData      = null;
		cacheImage     = null;
		cacheGraphics  = null;
		cacheValid     = false;
		staticLayers   = null;
		dynamicLayers  = null;
	}

	/**
	 * Drops every loaded image and the raw atlas bytes so they can be garbage collected.
	 */
	public final void releaseImages(){
		images       = null;
		tileImages   = null;
		imageData    = null;
		cacheImage   = null;
		cacheGraphics= null;
		cacheValid   = false; 
	}

	/**
	 * Fills whole cache columns, one map column at a time, each in the two parts the vertical wrap gives.
	 * @param startCol first column to fill
	 * @param endCol   last column to fill (inclusive)
	 * @param rowTiles rows from baseRow down to the cache's vertical wrap point
	 * @param baseRow  the map row at the top of the cached area
	 */
	private void fillCacheColumns(int startCol,int endCol,int rowTiles,int baseRow){
		int col;
		short[] srcRect;
		col = startCol;
		while( col<=endCol ){
			if(rowTiles>0){
				// The cache column is drawn in two parts because the cache wraps vertically. The
				// first part covers rowTiles rows starting at baseRow at their wrapped position.
				// The second part covers the remaining rows, which land at the top of the cache.
				srcRect = new short[]{(short)(col*tileWidth),(short)(baseRow*tileHeight),tileWidth,(short)(rowTiles*tileHeight)};
				drawStaticTiles(cacheGraphics,col*tileWidth%cacheWidth,baseRow*tileHeight%cacheHeight,srcRect);
			}
			// When rowTiles equals cacheTilesHigh, the first part covers the full height and
			// nothing wraps.
			if(rowTiles<cacheTilesHigh){
				srcRect = new short[]{(short)(col*tileWidth),(short)((baseRow+rowTiles)*tileHeight),tileWidth,(short)((cacheTilesHigh-rowTiles)*tileHeight)};
				drawStaticTiles(cacheGraphics,col*tileWidth%cacheWidth,0,srcRect);
			}
			col++;
		}
	}

	/**
	 * Fills whole cache rows, one map row at a time, each in the two parts the horizontal wrap gives.
	 * @param startRow first row to fill
	 * @param endRow   last row to fill (inclusive)
	 * @param colTiles columns from baseCol to the cache's horizontal wrap point
	 * @param baseCol  the map column at the left of the cached area
	 */
	private void fillCacheRows(int startRow,int endRow,int colTiles,int baseCol){
		int row;
		short[] srcRect;
		row = startRow;
		while( row<=endRow ){
			if(colTiles>0){
				// Mirror of fillCacheColumns: each cache row is split at the horizontal wrap point,
				// and the part after the wrap starts at its wrapped x.
				srcRect = new short[]{(short)(baseCol*tileWidth),(short)(row*tileHeight),(short)(colTiles*tileWidth),tileHeight};
				drawStaticTiles(cacheGraphics,baseCol*tileWidth%cacheWidth,row*tileHeight%cacheHeight,srcRect);
			}
			if(colTiles<cacheTilesWide){
				srcRect = new short[]{(short)((baseCol+colTiles)*tileWidth),(short)(row*tileHeight),(short)((cacheTilesWide-colTiles)*tileWidth),tileHeight};
				drawStaticTiles(cacheGraphics,(baseCol+colTiles)*tileWidth%cacheWidth,row*tileHeight%cacheHeight,srcRect);
			}
			row++;
		}
	}

	/**
	 * Decodes each atlas file into an image and drops the raw bytes.
	 */
	public final void loadImages(){
		if( imageNames==null ){ return ; }
		
		images = new Image[imageNames.length];
		int i;
		i = 0;
		while( i<images.length ){
			// Images must already be loaded through loadImageData; imageData[i] must not be null
			// here.
			images[i] = Image.createImage(imageData[i],0,imageData[i].length);
			i++;
		}
		// Raw bytes are released once decoded, so a later patchImageData no longer affects
		// anything.
		imageData = null;
		// Mode 1 pre-cuts only tiles with a non-zero transform and keeps the atlases for plain
		// regions. Mode 2 pre-cuts every tile and then drops the atlases. Drawing code therefore
		// always tries tileImages first and falls back to images.
		if(DeviceInfo.imageMode==1){
			tileImages = new Image[tileSrcX.length];
			i = 0;
			while( i<tileSrcX.length ){
				if(images[tileImageIndex[i]]!=null && tileTransform[i]>0){
					tileImages[i] = Image.createImage(images[tileImageIndex[i]],tileSrcX[i],tileSrcY[i],
					                                  tileSrcWidth[i],tileSrcHeight[i],tileTransform[i]);
				}
				i++;
			}

		}else if(DeviceInfo.imageMode==2){
			
			tileImages = new Image[tileSrcX.length];
			i = 0;
			while( i<tileSrcX.length ){
				if(images[tileImageIndex[i]]!=null){
					tileImages[i] = Image.createImage(images[tileImageIndex[i]],tileSrcX[i],tileSrcY[i],
					                                  tileSrcWidth[i],tileSrcHeight[i],tileTransform[i]);
				}
				i++;
			}
			images       = null;
		}
	}

	/**
	 * Sets the folder the atlas files are read from.
	 * @param subPath a folder, absolute or relative to the map file's folder; null keeps the current
	 *                folder, or the map file's own folder when none is set
	 */
	private void resolveBasePath(String subPath){
		if(subPath==null){
			if(basePath==null){
				int i;
				i = resourcePath.lastIndexOf('/');
				// The default base is the map file's own directory including its trailing slash,
				// for example "/maps/a.map" gives "/maps/". It is only computed while basePath is
				// still unset.
				basePath = resourcePath.substring(0,i+1);
			}
		}else{
			// A leading slash means the path is absolute. Any other path is taken as relative to
			// the map file's directory.
			if(subPath.startsWith("/")){
				basePath = subPath;
			}else{
				int i;
				i = resourcePath.lastIndexOf('/');
				basePath = resourcePath.substring(0,i+1)+subPath;
			}
		}
		
		if(!basePath.endsWith("/")){
			basePath = basePath+"/";
		}
	}

	/**
	 * Parses the map bytes: header, atlases, tiles, layers and collision boxes.
	 * @param rawData the map file's bytes, header and body
	 * @return true when the map was parsed, false when there were no bytes or reading failed
	 */
	private boolean parseMap(byte[] rawData){
		if(rawData==null){ return false; }
		
		ByteArrayInputStream byteStream = new ByteArrayInputStream(rawData);
		DataInputStream dis = new DataInputStream(byteStream);
		short i,j,k;
		try{
			// The first three header bytes are skipped without being checked.
			dis.read(new byte[3]);
			formatVersion = dis.readByte();
			mapWidth  = dis.readShort();
			mapHeight = dis.readShort();
			tileWidth = dis.readByte();
			tileHeight= dis.readByte();
			// The image count is unsigned, 0..255. When it is zero, imageNames is left as it was
			// before this parse.
			i = (short)(dis.readByte()&0xFF);
			if( i>0 ){
				imageNames = new String[i];
				j = 0;
				while( j<i ){
					imageNames[j] = dis.readUTF();
					j++;
				}
			}
			i = dis.readShort();
			if( i>0 ){
				tileImageIndex = new byte  [i];
				tileSrcX       = new short [i];
				tileSrcY       = new short [i];
				tileSrcWidth   = new short [i];
				tileSrcHeight  = new short [i];
				tileTransform  = new byte  [i];
				// One flag per field: 1 means the field is a two-byte short, anything else means
				// one unsigned byte. For example, source X values up to 255 fit in one byte.
				byte[] mask = new byte[4];
				dis.read(mask);
				j = 0;
				while( j<i ){
					tileImageIndex[j] = dis.readByte();
					if(mask[0]==1){
						tileSrcX[j] = dis.readShort();
					}else{
						tileSrcX[j] = (short)(dis.readByte()&0xFF);
					}
					if(mask[1]==1){
						tileSrcY[j] = dis.readShort();
					}else{
						tileSrcY[j] = (short)(dis.readByte()&0xFF);
					}
					if(mask[2]==1){
						tileSrcWidth[j] = dis.readShort();
					}else{
						tileSrcWidth[j] = (short)(dis.readByte()&0xFF);
					}
					if(mask[3]==1){
						tileSrcHeight[j] = dis.readShort();
					}else{
						tileSrcHeight[j] = (short)(dis.readByte()&0xFF);
					}
					tileTransform[j] = dis.readByte();
					j++;
				}
				if(formatVersion==1){
				byte layerCount = dis.readByte();
				if( layerCount>0 ){
					cellOffsetX   = new byte      [layerCount][];
					cellOffsetY   = new byte      [layerCount][];
					cellTileIndex = new short     [layerCount][];
					j = 0;
					while( j<layerCount ){
						k = dis.readShort();
						if( k>0 ){
							cellOffsetX  [j] = new byte[k];
							cellOffsetY  [j] = new byte[k];
							cellTileIndex[j] = new short[k];
							int n;
							n = 0;
							while( n<k ){
								cellOffsetX[j][n] = dis.readByte();
								cellOffsetY[j][n] = dis.readByte();
								// Tile references take two bytes only when there are more than 255
								// tiles; otherwise one unsigned byte is read.
								if(i>255){
									cellTileIndex[j][n] = dis.readShort();
								}else{
									cellTileIndex[j][n] = (short)(dis.readByte()&0xFF);
								}
								n++;
							}
						}
						j++;
					}
				}
				}else if(formatVersion==2){
				byte layerCount = dis.readByte();
				if( layerCount>0 ){
					if( layerCount>0 ){
						cellOffsetX   = new byte      [layerCount][];
						cellOffsetY   = new byte      [layerCount][];
						cellTileIndex = new short     [layerCount][];
						layerTypes    = new byte      [layerCount];
						j = 0;
						while( j<layerCount ){
							// Version 2 layer kinds: 0 is an explicit sparse list, 1 is a full
							// grid, 2 fills the whole map with one tile.
							byte layerType = dis.readByte();
							layerTypes[j] = layerType;
							if( layerType==0 ){
								k = dis.readShort();
								if( k>0 ){
									cellOffsetX  [j] = new byte[k];
									cellOffsetY  [j] = new byte[k];
									cellTileIndex[j] = new short[k];
									int u;
									u = 0;
									while( u<k ){
										cellOffsetX[j][u] = dis.readByte();
										cellOffsetY[j][u] = dis.readByte();
										if(i>255){
											cellTileIndex[j][u] = dis.readShort();
										}else{
											cellTileIndex[j][u] = (short)(dis.readByte()&0xFF);
										}
										u++;
									}
								}
							}else if( layerType==1 ){
								int xCells,yCells;
								// Cell counts round up so a partial edge tile is included. For
								// example, a width of 100 with 16-pixel tiles gives 6 + 1 = 7
								// columns.
								xCells = mapWidth/tileWidth+(mapWidth%tileWidth!=0?1:0);
								yCells = mapHeight/tileHeight+(mapHeight%tileHeight!=0?1:0);
								int xPos,yPos;
								if(tileImageIndex.length>255){
									yPos = 0;
									while( yPos<yCells ){
										xPos = 0;
										while( xPos<xCells ){
											// In grid layers 0 means empty, and stored values are
											// tile index + 1, hence k-1.
											k = dis.readShort();
											if( k>0 ){
												cellOffsetX  [j] = ScriptParser.append(cellOffsetX  [j],xPos);
												cellOffsetY  [j] = ScriptParser.append(cellOffsetY  [j],yPos);
												cellTileIndex[j] = ScriptParser.append(cellTileIndex[j],k-1);
											}
											xPos++;
										}
										yPos++;
									}
								}else{
									yPos = 0;
									while( yPos<yCells ){
										xPos = 0;
										while( xPos<xCells ){
											k = (short)(dis.readByte()&0xFF);
											if( k>0 ){
												cellOffsetX  [j] = ScriptParser.append(cellOffsetX  [j],xPos);
												cellOffsetY  [j] = ScriptParser.append(cellOffsetY  [j],yPos);
												cellTileIndex[j] = ScriptParser.append(cellTileIndex[j],k-1);
											}
											xPos++;
										}
										yPos++;
									}
								}
							}else if( layerType==2 ){
								int xCells;
								xCells = mapWidth/tileWidth+(mapWidth%tileWidth!=0?1:0);
								int yCells;
								yCells = mapHeight/tileHeight+(mapHeight%tileHeight!=0?1:0);
								int tileIdx;
								if(tileImageIndex.length>255){
									tileIdx = dis.readShort();
								}else{
									tileIdx = (short)(dis.readByte()&0xFF);
								}
								int repeatX;
								// A large tile spans several cells, so the fill steps by its size
								// in cells. For example, a 32x16 source tile on 16x16 cells gives
								// repeatX 2 and repeatY 1.
								repeatX = tileSrcWidth[tileIdx]/tileWidth;
								int repeatY;
								repeatY = tileSrcHeight[tileIdx]/tileHeight;
								int yPos,xPos;
								yPos = 0;
								while( yPos<yCells ){
									xPos = 0;
									while( xPos<xCells ){
										cellOffsetX  [j] = ScriptParser.append(cellOffsetX  [j],xPos);
										cellOffsetY  [j] = ScriptParser.append(cellOffsetY  [j],yPos);
										cellTileIndex[j] = ScriptParser.append(cellTileIndex[j],tileIdx);
										xPos = xPos+repeatX;
									}
									yPos = yPos+repeatY;
								}
							}
							j++;
						}
					}
				}
				// The background colour exists only in version 2 data. For other versions it keeps
				// its previous value.
				backgroundColor = dis.readInt();
				}
				// The static layer count is read after the tile table for every version, and only
				// when the tile count is positive.
				staticLayerCount = dis.readByte();
				i = dis.readShort();
				if( i>0 ){
					mask = new byte[4];
					dis.read(mask);
					collisionX      = new short [i];
					collisionY      = new short [i];
					collisionWidth  = new short [i];
					collisionHeight = new short [i];
					collisionType   = new byte  [i];
					j = 0;
					while( j<i ){
						if(mask[0]==1){
							collisionX[j] = dis.readShort();
						}else{
							// Collision x and y in one-byte form are signed, so they are
							// sign-extended. Width and height in one-byte form are unsigned.
							collisionX[j] = (short)dis.readByte();
						}
						if(mask[1]==1){
							collisionY[j] = dis.readShort();
						}else{
							collisionY[j] = (short)dis.readByte();
						}
						if(mask[2]==1){
							collisionWidth[j] = dis.readShort();
						}else{
							collisionWidth[j] = (short)(dis.readByte()&0xFF);
						}
						if(mask[3]==1){
							collisionHeight[j] = dis.readShort();
						}else{
							collisionHeight[j] = (short)(dis.readByte()&0xFF);
						}
						collisionType[j] = dis.readByte();
						j++;
					}
				}
				// Layers made only of standard-size tiles are turned into dense grids, which draw faster.
				if(validateLayers && cellOffsetX!=null ){
					boolean enableStatic;
					enableStatic  = true;
					boolean enableDynamic;
					enableDynamic = true;
					if(staticLayerCount>=0){
						i = 0;
						while( i<staticLayerCount ){
							if(!isLayerComplete(i)){
								enableStatic = false;
								System.out.println("Địa đồ"+i+"Không hợp chuẩn, bối cảnh không thể sử dụng ma trận tăng tốc");
								break;
							}
							i++;
						}
						i = staticLayerCount;
						while( i<cellOffsetX.length ){
							if(!isLayerComplete(i)){
								enableDynamic = false;
								System.out.println("Địa đồ"+i+"Không hợp chuẩn, không thể sử dụng ma trận tăng tốc");
								break;
							}
							i++;
						}
					}else if(staticLayerCount<0){
						i = 0;
						while( i<cellOffsetX.length ){
							if(!isLayerComplete(i)){
								enableStatic = false;
								System.out.println("Địa đồ"+i+"Không hợp chuẩn, bối cảnh không thể sử dụng ma trận tăng tốc");
								break;
							}
							i++;
						}
						enableDynamic = false;
					}
					if(staticLayerCount>0){
						if(enableStatic ){
							staticLayers = new short[staticLayerCount][][];
						}
						if(enableDynamic){
							dynamicLayers = new short[cellOffsetX.length-staticLayerCount][][];
						}
					}else if(staticLayerCount==0){
						if(enableDynamic){
							dynamicLayers = new short[cellOffsetX.length-staticLayerCount][][];
						}
					}else{
						if(enableStatic ){
							staticLayers = new short[cellOffsetX.length][][];
						}
					}
					
					i = 0;
					while( staticLayers!=null && i<staticLayers.length ){
						int cellsY;
						// The dense grid uses the rounded-up cell counts used while parsing.
						cellsY = mapHeight/tileHeight+(mapHeight%tileHeight!=0?1:0);
						int cellsX;
						cellsX = mapWidth/tileWidth+(mapWidth%tileWidth!=0?1:0);
						staticLayers[i] = new short[cellsY][cellsX];
						j = 0;
						while( cellOffsetX[i]!=null && j<cellOffsetX[i].length ){
							k = cellOffsetX[i][j];
							int n;
							n = cellOffsetY[i][j];
							// Restores the unsigned 0..255 cell offset from the stored signed
							// byte.
							if(k<0){
								k = (short)(k+256);
							}
							if(n<0){
								n = n+256;
							}
							staticLayers[i][n][k] = (short)(cellTileIndex[i][j]+1);
							j++;
						}
						// Once a layer is dense, its sparse lists are cleared so drawTileLayers
						// skips it.
						cellOffsetX  [i] = null;
						cellOffsetY  [i] = null;
						cellTileIndex[i] = null;
						i++;
					}
					i = 0;
					while( dynamicLayers!=null && i<dynamicLayers.length ){
						int cellsY;
						cellsY = mapHeight/tileHeight+(mapHeight%tileHeight!=0?1:0);
						int cellsX;
						cellsX = mapWidth/tileWidth+(mapWidth%tileWidth!=0?1:0);
						dynamicLayers[i] = new short[cellsY][cellsX];
						j = 0;
						// Dynamic layers follow the static ones, so the sparse index is shifted by
						// staticLayerCount.
						while( cellOffsetX[i+staticLayerCount]!=null && j<cellOffsetX[i+staticLayerCount].length ){
							k = cellOffsetX[i+staticLayerCount][j];
							int n;
							n = cellOffsetY[i+staticLayerCount][j];
							if(k<0){
								k = (short)(k+256);
							}
							if(n<0){
								n = n+256;
							}
							dynamicLayers[i][n][k] = (short)(cellTileIndex[i+staticLayerCount][j]+1);
							j++;
						}
						cellOffsetX  [i+staticLayerCount] = null;
						cellOffsetY  [i+staticLayerCount] = null;
						cellTileIndex[i+staticLayerCount] = null;
						i++;
					}
					if(enableStatic ){
						if(staticLayers!=null){
							System.out.println("Bối cảnh sử dụng ma trận tăng tốc");
						}
					}
					if(enableDynamic){
						if(dynamicLayers!=null){
							System.out.println("Khách hàng tiềm năng sử dụng ma trận tăng tốc");
						}
					}
				}
				
			}
			return true;
		}catch( IOException ex ){
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * The loaded map's height.
	 * @return the height in pixels
	 */
	public final short getMapHeight(){
		
		return mapHeight;
	}

	/**
	 * The loaded map's width.
	 * @return the width in pixels
	 */
	public final short getMapWidth(){
		
		return mapWidth;
	}

	/**
	 * Reads the raw bytes of every atlas file of the map.
	 * @param resourceUrl null for the default folder; otherwise the folder of the atlases (see resolveBasePath)
	 * @param loadMode the load flags passed to ResourceCache.loadBytes
	 */
	public final void loadImageData(String resourceUrl, int loadMode){
		
		if( imageNames==null ){ return ; }
		
		resolveBasePath(resourceUrl);
		// Entries stay parallel to imageNames.
		imageData = new byte[imageNames.length][];
		int i;
		i = 0;
		while( i<imageNames.length ){
			imageData[i] = ResourceCache.loadBytes(basePath+imageNames[i],loadMode);
			i++;
		}
	}

	/**
	 * Draws the static layers of the view: from the wrapped cache when map buffering is on (the
	 * call that builds the cache draws nothing), otherwise directly.
	 * @param graphics the graphics to draw on
	 * @param x screen x to draw at
	 * @param y screen y to draw at
	 */
	public final void drawCached(Graphics graphics, int x, int y){
		 
         if(cacheEnabled&& DeviceInfo.mapBuffering ){
        	 if(cacheValid){
        		 int cropX,cropY;
        		 // The cache is a wrapped buffer, so the view is assembled from four quadrants
        		 // split at the crop point. For example, with cacheWidth 208 and viewX 240, cropX
        		 // is 32: cache x 32..207 goes to screen x, and cache x 0..31 goes to x + 176.
        		 cropX = viewX%cacheWidth;
        		 cropY = viewY%cacheHeight;
        		 graphics.drawRegion(cacheImage,cropX,cropY,cacheWidth-cropX,cacheHeight-cropY,
        		                     Sprite.TRANS_NONE,x,y,Graphics.TOP|Graphics.LEFT);
        		 graphics.drawRegion(cacheImage,0,cropY,cropX,cacheHeight-cropY,
        		                     Sprite.TRANS_NONE,x+cacheWidth-cropX,y,Graphics.TOP|Graphics.LEFT);
        		 graphics.drawRegion(cacheImage,0,0,cropX,cropY,
        		                     Sprite.TRANS_NONE,x+cacheWidth-cropX,y+cacheHeight-cropY,Graphics.TOP|Graphics.LEFT); 
        		 graphics.drawRegion(cacheImage,cropX,0,cacheWidth-cropX,cropY,
        		                     Sprite.TRANS_NONE,x,y+cacheHeight-cropY,Graphics.TOP|Graphics.LEFT);
        	 }else{
        		 // The cache is the view rounded up to whole tiles plus a two-tile margin. For
        		 // example, viewWidth 176 with 16-pixel tiles gives 176 + 32 = 208 pixels, which
        		 // is 13 tiles.
        		 cacheMargin = (short)(tileWidth<<1);
        		 cacheWidth  = (short)(viewWidth/tileWidth*tileWidth+
        		                                    (viewWidth%tileWidth!=0  ?tileWidth:0)+cacheMargin);
        		 cacheHeight = (short)(viewHeight/tileHeight*tileHeight+
        		                                    (viewHeight%tileHeight!=0?tileHeight:0)+cacheMargin);
        		 cacheTilesWide = (short)(cacheWidth/tileWidth);
        		 cacheTilesHigh = (short)(cacheHeight/tileHeight);
        		 cacheOriginX   = (short)(viewX/tileWidth*tileWidth);
        		 cacheOriginY   = (short)(viewY/tileHeight*tileHeight );
        		 cacheImage     = Image.createImage(cacheWidth,cacheHeight); 
        		 cacheGraphics  = cacheImage.getGraphics();
        		 cacheGraphics.setColor(backgroundColor);
        		 cacheGraphics.fillRect(0,0,cacheWidth,cacheHeight);
        		 int startCol,startRow;
        		 startCol = viewX/tileWidth;
        		 startRow = viewY/tileHeight;
        		 int firstPartWide,firstPartHigh;
        		 // Tiles left before the ring wraps. For example, startCol 20 with 13 cache tiles
        		 // gives 20 % 13 = 7, so 13 - 7 = 6 tiles, and the rest wraps to column 0.
        		 firstPartWide = cacheTilesWide-startCol%cacheTilesWide;
        		 firstPartHigh = cacheTilesHigh-startRow%cacheTilesHigh;
        		 drawStaticTiles(cacheGraphics,startCol%cacheTilesWide*tileWidth,startRow%cacheTilesHigh*tileHeight,
        		                   new short[]{(short)(startCol*tileWidth),(short)(startRow*tileHeight),
        		                               (short)(firstPartWide*tileWidth),(short)(firstPartHigh*tileHeight)});
        		
        		 if(cacheTilesWide>firstPartWide){
        		    	    drawStaticTiles(cacheGraphics,0,startRow%cacheTilesHigh*tileHeight,new short[]{
        		    	        (short)((startCol+firstPartWide)*tileWidth),(short)(startRow*tileHeight),
        		    	        (short)((cacheTilesWide-firstPartWide)*tileWidth),(short)(firstPartHigh*tileHeight) 
        		            } );
        		    	  
        		 }
        		 
        		 if(cacheTilesHigh>firstPartHigh){
        			    drawStaticTiles(cacheGraphics,startCol%cacheTilesWide*tileWidth,0,new short[]{
        			    	    (short)(startCol*tileWidth),(short)((startRow+firstPartHigh)*tileHeight),
        			    	    (short)(firstPartWide*tileWidth),(short)((cacheTilesHigh-firstPartHigh)*tileHeight) 
        			         } ); 
        			    	 
        		 }
        		 
        		 if(cacheTilesWide>firstPartWide&&cacheTilesHigh>firstPartHigh){
        		    	    drawStaticTiles(cacheGraphics,0,0,new short[]{
        		    	                         (short)((startCol+firstPartWide)*tileWidth),
        		    	                         (short)((startRow+firstPartHigh)*tileHeight),
        		    	                         (short)((cacheTilesWide-firstPartWide)*tileWidth),
        		    	                         (short)((cacheTilesHigh-firstPartHigh)*tileHeight) 
        		    	                       } );
        		    	               
        		 }
        		 // Rebuilding happens only when cacheValid is false. Drawing while it is false
        		 // only fills the cache and puts nothing on screen.
        		 cacheValid = true;
        	 }
           }else{
        	   // Without buffering, the static layers are drawn directly for the current view
        	   // every call.
        	   drawStaticTiles(graphics,x,y,new short[]{viewX,viewY,viewWidth,viewHeight});
           }
	}

	/**
	 * Draws a part of the static layers.
	 * @param graphics the graphics to draw on
	 * @param dstX x to draw the region at
	 * @param dstY y to draw the region at
	 * @param region the map area to draw, x,y,w,h in map pixels
	 */
	private void drawStaticTiles(Graphics graphics,int dstX,int dstY,short[]region){
		if(staticLayers!=null ){
			 // endX and endY are the exclusive source end points in map pixels. The end tile
			 // rounds up to include partial tiles.
			 short endX  = (short)(region[0]+region[2]);
			 short endY    = (short)(region[1]+region[3]);
			 short tileX  = (short)(region[0]/tileWidth);
			 short tileX2 = (short)(endX/tileWidth+(endX %tileWidth !=0?1:0));
			 short tileY  = (short)(region[1]/tileHeight);
			 short tileY2 = (short)(endY  /tileHeight+(endY%tileHeight!=0?1:0));
			if(tileX <0 ){ tileX =0; }
			if(tileY <0 ){ tileY =0; }
			// The translation maps region coordinates onto dstX and dstY so tiles can be drawn at
			// map pixel positions. It is undone at the end.
			graphics.translate(dstX-region[0],dstY-region[1]); 
			if(cacheEnabled && DeviceInfo.mapBuffering || DeviceInfo.clearMapBackground){
				
				graphics.setColor(backgroundColor);
				graphics.fillRect(region[0],region[1],endX-region[0],endY-region[1]);
				
			}
			int px  ,py;
			px = tileX*tileWidth;
			int startX;
			startX = px;
			py = tileY*tileHeight;
			int startY;
			startY = py;
			int i;
			i = 0;
			while( i<staticLayers.length ){
				 int y,x;
				 y = tileY;
				// Bounds checks against the grid keep regions past the map edge from indexing out
				// of range.
				while( y<tileY2 &&y<staticLayers[i].length ){
					 x  = tileX;
					while( x< tileX2 &&x< staticLayers[i][y].length ){
						short tileIdx;
						// Dense entries are index + 1, so -1 means an empty cell.
						tileIdx = (short)(staticLayers[i][y][x]-1);
						if(tileIdx>=0){
							if(tileImages!=null&& tileImages[tileIdx]!=null){
								graphics.drawImage(tileImages[tileIdx],px,py,Graphics.TOP|Graphics.LEFT);
							}else if(images!=null && images[tileImageIndex[tileIdx]]!=null){
								graphics.drawRegion(images[tileImageIndex[tileIdx]],tileSrcX[tileIdx],tileSrcY[tileIdx],
													tileSrcWidth[tileIdx],tileSrcHeight[tileIdx],tileTransform[tileIdx],px,py,Graphics.TOP|Graphics.LEFT);
							}
						}
						px = px+tileWidth;
						x++;
					}
					py = py+tileHeight;
					px = startX;
					y++;
				}
				py = startY;
				i++;
			}
			graphics.translate(-dstX+region[0],-dstY+region[1]);
		}else if(staticLayerCount > 0){
			// Without dense static layers, the static layers are the first staticLayerCount sparse
			// layers.
			final short[]layers = new short[staticLayerCount];
			int i;
			i = 0;
			while( i<staticLayerCount ){
				layers[i] = (short)i;
				i++;
			}
			if(cacheEnabled && DeviceInfo.mapBuffering ||DeviceInfo.clearMapBackground){
				graphics.setColor(backgroundColor);
				graphics.translate(dstX-region[0],dstY-region[1]); 
				graphics.fillRect(region[0],region[1],region[2],region[3]);
				graphics.translate(-dstX+region[0],-dstY+region[1]);
			}
			drawTileLayers(graphics,layers,dstX,dstY,region);
		}else if(staticLayerCount < 0){
			// With a negative count, every sparse layer is drawn as static.
			final short[]layers = new short[cellOffsetX.length]; 
			int i;
			i = 0;
			while( i<cellOffsetX.length){
				layers[i] = (short)i;
				i++;
			}
			if(cacheEnabled && DeviceInfo.mapBuffering ||DeviceInfo.clearMapBackground){
				graphics.setColor(backgroundColor);
				graphics.translate(dstX-region[0],dstY-region[1]); 
				graphics.fillRect(region[0],region[1],region[2],region[3]);
				graphics.translate(-dstX+region[0],-dstY+region[1]);
			}
			drawTileLayers(graphics,layers,dstX,dstY,region);
		}
	}

	/**
	 * Outlines every collision box in a debug colour chosen by its type.
	 * @param graphics the graphics to draw on
	 */
	public final void drawCollisionBoxes(Graphics graphics){
		int i;
		i = 0;
		while( collisionX!=null && i<collisionX.length ){
			if(collisionType[i]==1){
				graphics.setColor(0xFF0000);
			}else if(collisionType[i]==2){
				graphics.setColor(0xFF);
			}else{
				graphics.setColor(0xFF00FF);
			}
			graphics.drawRect(collisionX[i],collisionY[i],collisionWidth[i],collisionHeight[i]);
			i++;
		}
	}

	/**
	 * Draws the tiles of the dynamic layers that the view shows.
	 * @param graphics the graphics to draw on
	 * @param x screen x of the view
	 * @param y screen y of the view
	 */
	public final void drawDynamicTiles(Graphics graphics, int x, int y){
		if(dynamicLayers!=null){
			 short endX  = (short)(viewX+viewWidth );
			 short endY  = (short)(viewY+viewHeight);
			 short tileX  = (short)(viewX/tileWidth);
			 // No round-up is used here. Instead the end cell is included by the <= loops and
			 // clamped to the last full cell below.
			 short tileX2 = (short)(endX/tileWidth );
			 short tileY  = (short)(viewY/tileHeight );
			 short tileY2 = (short)(endY/tileHeight );
			if(tileX <0 ){ tileX =0; }
			if(tileY <0 ){ tileY =0; }
			if(tileX2 >mapWidth /tileWidth -1){ tileX2 = (short)(mapWidth /tileWidth -1); }
			if(tileY2 >mapHeight/tileHeight-1){ tileY2 = (short)(mapHeight/tileHeight-1); }
			graphics.translate(x-viewX,y-viewY); 
			 int px  ,py;
			px = tileX*tileWidth;
			int startX;
			startX = px;
			py = tileY*tileHeight;
			int startY;
			startY = py;
			int i;
			i = 0;
			while( i<dynamicLayers.length ){
				int row,col;
				row = tileY;
				while( row<=tileY2 ){
					col = tileX ;
					while( col<=tileX2 ){
						
						int tileIdx;
						tileIdx = (short)(dynamicLayers[i][row][col]-1);
						if(tileIdx >=0 ){
							if( tileImages!=null&& tileImages[tileIdx]!=null){
								graphics.drawImage(tileImages[tileIdx],px,py,
								                   Graphics.TOP|Graphics.LEFT);
							}else if(images!=null && images[tileImageIndex[tileIdx]]!=null){
								graphics.drawRegion(images[tileImageIndex[tileIdx]],tileSrcX[tileIdx],tileSrcY[tileIdx],
													tileSrcWidth[tileIdx],tileSrcHeight[tileIdx],tileTransform[tileIdx],px,py,
													Graphics.TOP|Graphics.LEFT);
							}
						}
						px = px+tileWidth;
						col++;
					}
					py = py+tileHeight;
					px = startX;
					row++;
				}
				py = startY;
				i++;
			}
			graphics.translate(-x+viewX,-y+viewY); 
		}else if(cellOffsetX!=null && staticLayerCount >= 0 ){
			// With count 0, every layer is dynamic. A negative count draws no dynamic layers.
			final short[]layers = new short[cellOffsetX.length-staticLayerCount];
			int i;
			i = 0;
			while( i<layers.length ){
				layers[i] = (short)(staticLayerCount+i);
				i++;
			}
			drawTileLayers(graphics,layers,x,y,new short[]{viewX,viewY,viewWidth,viewHeight});
		}
	}

	/**
	 * Draws sparse layers: places each cell in pixels, keeps to the region and picks the pre-cut
	 * tile image or the atlas.
	 * @param graphics the graphics to draw on
	 * @param layerIndices the layers to draw
	 * @param x x to draw the region at
	 * @param y y to draw the region at
	 * @param region the map area to draw, x,y,w,h in map pixels
	 */
	private void drawTileLayers(Graphics graphics,short[] layerIndices, int x,int y,short[]region){
		if( layerIndices==null ){ return ; }
		int endX,endY;
		endX = region[0]+region[2];
		endY = region[1]+region[3];
		int clipX,clipY;
		clipX = graphics.getClipX();
		clipY = graphics.getClipY();
		int clipWidth ,clipHeight;
		clipWidth  = graphics.getClipWidth();
		clipHeight = graphics.getClipHeight();
		// The clip limits drawing to the destination rectangle, because oversized tiles may extend
		// past it. The caller's clip is saved and restored afterwards.
		graphics.setClip(x,y,region[2],region[3]);
		graphics.translate(x-region[0],y-region[1]); 
		short tileX  = (short)(region[0]/tileWidth);
		short tileY  = (short)(region[1]/tileHeight);
		short tileX2 = (short)(endX /tileWidth +(endX%tileWidth  !=0?1:0));
		short tileY2 = (short)(endY /tileHeight+(endY%tileHeight !=0?1:0));
		if(tileX <0 ){ tileX =0; }
		if(tileY <0 ){ tileY =0; }
		int i;
		i = 0;
		while( i<layerIndices.length ){
			int j;
			j = 0;
			while( cellOffsetX[layerIndices[i]]!=null && j<cellOffsetX[layerIndices[i]].length ){
				int cellX,cellY;
				cellX = cellOffsetX[layerIndices[i]][j];
				cellY = cellOffsetY[layerIndices[i]][j];
				
				// Restores the unsigned 0..255 cell offset from the stored signed byte.
				if(cellX < 0){
					cellX = cellX+256;
				}
				if(cellY<0){
					cellY = cellY+256;
				}
				int px ,py;
				px = cellX*tileWidth;
				py = cellY*tileHeight;
				// A tile larger than the standard size is tested for visibility by its pixel rectangle.
				if(tileSrcWidth [cellTileIndex   [layerIndices[i]][j]]>tileWidth || tileSrcHeight[cellTileIndex   [layerIndices[i]][j]]>tileHeight){
					if(ScriptParser.intersects(region[0],region[1],region[2],region[3],
					             px,py,tileSrcWidth  [cellTileIndex   [layerIndices[i]][j]],
								 tileSrcHeight[cellTileIndex   [layerIndices[i]][j]])){
						if(tileImages!=null&& tileImages[cellTileIndex   [layerIndices[i]][j]]!=null){
							graphics.drawImage(tileImages[cellTileIndex [layerIndices[i]][j]],px,py,Graphics.TOP|Graphics.LEFT);
						}else if(images!=null && images[tileImageIndex[cellTileIndex[layerIndices[i]][j]]]!=null){
							graphics.drawRegion(images[tileImageIndex[cellTileIndex[layerIndices[i]][j]]],tileSrcX[cellTileIndex[layerIndices[i]][j]],tileSrcY[cellTileIndex[layerIndices[i]][j]],
												tileSrcWidth[cellTileIndex[layerIndices[i]][j]],tileSrcHeight[cellTileIndex[layerIndices[i]][j]],
												tileTransform[cellTileIndex[layerIndices[i]][j]],px,py,Graphics.TOP|Graphics.LEFT);
						}
					}
				}else{
					if(cellX>=tileX && cellX<=tileX2 && 
					   cellY>=tileY && cellY<=tileY2){
						if(tileImages!=null&& tileImages[cellTileIndex [layerIndices[i]][j]]!=null){
							graphics.drawImage(tileImages[cellTileIndex  [layerIndices[i]][j]],px,py,Graphics.TOP|Graphics.LEFT);
						}else if(images!=null && images[tileImageIndex [cellTileIndex[layerIndices[i]][j]]]!=null){
							graphics.drawRegion(images[tileImageIndex[cellTileIndex[layerIndices[i]][j]]],tileSrcX[cellTileIndex[layerIndices[i]][j]],tileSrcY[cellTileIndex[layerIndices[i]][j]],
												tileSrcWidth[cellTileIndex[layerIndices[i]][j]],tileSrcHeight[cellTileIndex[layerIndices[i]][j]],
												tileTransform[cellTileIndex[layerIndices[i]][j]],px,py,Graphics.TOP|Graphics.LEFT);
						}
					}
				}
				j++;
			}
			i++;
		}
		graphics.translate(
		                     -(x-region[0]),
		                         -(y-region[1])
		                   );
		graphics.setClip(clipX,clipY,clipWidth,clipHeight);
	}

	/**
	 * Loads a map file and parses it.
	 * @param resourcePath the map file's path
	 * @return true when the map was parsed, otherwise false
	 */
	public final boolean load(String resourcePath){
		this.resourcePath = resourcePath;
		byte[] chunk;
		if(DeviceInfo.useCache){
			chunk = ResourceCache.loadBytes(resourcePath,DeviceInfo.cacheFlags);
		}else{
			chunk = ScriptParser.readBytes(resourcePath);
		}
		
		// The base path is set before parsing so that a later loadImageData(null, ...) resolves
		// atlas files next to this map, not next to a map loaded before it.
		basePath = null;
		resolveBasePath(null);
		if(chunk!=null ){
			return parseMap(chunk);
		}else{
			System.out.println(resourcePath+"Văn kiện tìm không thấy");
			return false;
		}
	}

	/**
	 * Sets the view, kept inside the map, and draws the tiles that scrolled in into the cache.
	 * @param x left of the view in map pixels
	 * @param y top of the view in map pixels
	 * @param width view width in pixels
	 * @param height view height in pixels
	 */
	public final void setViewport(int x,int y,int width,int height){
		viewX      = (short)x;
		viewY      = (short)y;
		viewWidth  = (short)width;
		viewHeight = (short)height;
		// Keeps the view inside the map. When the map is smaller than the view, the origin ends at
		// 0.
		if(viewX > mapWidth -width ){ viewX = (short)(mapWidth -width);}
		if(viewX<0){ viewX = 0;}
		if(viewY > mapHeight-height){ viewY = (short)(mapHeight-height);}
		if(viewY<0){ viewY = 0;}
         if(cacheEnabled&& cacheImage!=null){
                   // After moving right by at least the margin, the tile columns that scrolled in
                   // are drawn into their ring slots. The range runs from the first column past
                   // the old cache end, one column per tile moved. The origin then snaps to the
                   // view.
                   if(viewX-cacheOriginX>=cacheMargin){
                         short endCol,startCol;

                       startCol = (short)((cacheOriginX+cacheWidth)
                              /tileWidth);

                         endCol = (short)(startCol+
                              (viewX-cacheOriginX)
                              /tileWidth-1);
                       fillCacheColumns(startCol,endCol,
                                        cacheTilesHigh-(cacheOriginY/tileHeight)%cacheTilesHigh,
                                        cacheOriginY/tileHeight);

                       cacheOriginX = (short)(viewX/tileWidth*tileWidth);
                 }
                  // Moving left exposes the columns between the new view and the old origin, at
                  // most a cache width of them.
                  if(viewX<cacheOriginX){
                      fillCacheColumns(viewX /tileWidth,Math.min(cacheOriginX/tileWidth,viewX/tileWidth+cacheTilesWide)-1,
                                      cacheTilesHigh-(cacheOriginY/tileHeight)%cacheTilesHigh,
                                      cacheOriginY/tileHeight);

                        cacheOriginX = (short)(viewX/tileWidth*tileWidth);

                  }
                 // Vertical counterpart: rows that scrolled in from below are drawn, then the
                 // origin snaps.
                 if(viewY-cacheOriginY>=cacheMargin){
                       short endRow,startRow;

                       startRow = (short)((cacheOriginY+cacheHeight)
                              /tileHeight);

                       endRow = (short)(startRow+
                                           (viewY-cacheOriginY)
                                           /tileHeight-1);

                        fillCacheRows(startRow,endRow,
                                       cacheTilesWide-(cacheOriginX/tileWidth)%cacheTilesWide,
                                       cacheOriginX/tileWidth);

                        cacheOriginY = (short)(viewY/tileHeight*tileHeight);

                  }
                 // Moving up exposes the rows between the new view and the old origin, at most a
                 // cache height of them.
                 if(viewY<cacheOriginY){
                       short endRow,startRow;
		               
                       endRow = (short)(Math.min(cacheOriginY/tileHeight,viewY/tileHeight+cacheTilesHigh)-1);

                       startRow = (short)(viewY/tileHeight);

                                                                    fillCacheRows(startRow,endRow,
                                       cacheTilesWide-(cacheOriginX/tileWidth)%cacheTilesWide,
                                       cacheOriginX/tileWidth);

                        cacheOriginY = (short)(viewY/tileHeight*tileHeight);
                  }
	    }
	}
}
