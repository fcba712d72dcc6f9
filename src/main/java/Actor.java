/**
 * Runs one grid-based game actor: tick with an event of 0 or more runs a command script, and a
 * negative event advances the animation frame and then acts on the mode in state[10]. Path mode
 * steps toward state[9] through world.offsetPoint and hitTest. Idle and wait modes count down
 * state[4]. When a frame cycle ends, updateState picks a new mode, heading toward the camera while
 * in view. setup must run before tick so config and sequences are set; an actor with null
 * sequences acts only as a collision box. loadTile reloads speed and the bonus fields from each
 * frame's shape flag.
 */
public class Actor {
/**
 * Shared by every Actor whose state[8] is not positive; tick passes it to world.runScript with
 * commandStrings[0].
 */
static int[] defaultScript={273678753, 689963808, -1991245422};
protected short[] position;
/**
Screen position of the Actor: x, y, and a countdown that fires event 8
when it runs out.
*/
protected byte[] state;
/**
State data:
-0, 1: current grid position [x, y]
-2, 3: starting grid position
-4: idle timer (idles between steps)
-5: duration (@see setDuration)
-6: current frame of sequence
-7: current sequence
-8: applied command ID (default: 0 or defaultScript)
-9: current direction
-10: mode (@see setMode, default: 0)
-11: countdown before choosing a new direction
*/
protected JigsawGame world;
/**
 * Last result of updateInView; a change fires event 5 or 12 and sets dirtyFlags bit 4.
 */
protected boolean inView;
/**
 * One frame array per sequence; setMode uses the direction as the sequence index, so entries 0 to
 * 3 are needed, and getBounds returns the last entry.
 */
protected short[][] sequences;
protected int config;
/**
Configuration data:
-bits 0-3: rate (render updates between frame updates, scaled by speed)
-bits 4-9: behaviour level (see tick and isBlocked)
-bits 10-15: hitbox number
-bits 16-23: hitbox half width
-bits 24-31: hitbox half height
*/
protected short[] cache;
protected byte bonusA, bonusB, bonusC, bonusD, bonusE,
	bonusF, bonusG, bonusH , speed;
/**
 * Sizes of 0 or less fall back to 3 and 12; tick and setup use state[11], so stateSize needs at
 * least 12 entries.
 */
public Actor(JigsawGame world, int positionSize, int stateSize){
	this.world=world;
	if(positionSize<=0) positionSize=3;
	if(stateSize<=0) stateSize=12;
	position=new short[positionSize];
	state=new byte[stateSize];
	state[7]=-1;
	speed=1;
}
/**
 * With checkLevel, a behaviour level of 6 or more also counts as blocked.
 */
boolean isBlocked(boolean checkLevel){
	if(state[7]<0) return true;
	if(state[10]==5) return true;
	if(checkLevel
		&&(config>>4&0x3f)>=6)
		return true;
	return false;
}
boolean overlaps(short[] targetPos, int x, int y){
	int w=(config>>16&0xff);
	int h=(config>>24&0xff);
	// Collision actors ignore config and use half of tileConfig[10] and [11] plus 2; a value of 16
	// gives a half extent of 10.
	if(sequences==null){//Hitbox
		w=(world.tileConfig[10]>>1)+2;
		h=(world.tileConfig[11]>>1)+2;
	}
	else if(isBlocked(false)) return false;
	short[] actorPos=world.toGrid(position[0], position[1], null, false);
	return GameCanvas.intersectBounds(targetPos, new short[]{
		(short)(actorPos[0]-w), (short)(actorPos[1]-h),
		(short)(actorPos[0]+w), (short)(actorPos[1]+h)});
}
/**
 * A direction above 3 picks one of four at random. Clearing cache makes tick count frames from the
 * sequence itself.
 */
void setMode(int direction, int mode){
	if(direction>3) direction=world.randomInt(4);
	state[9]=(byte)direction;
	state[10]=(byte)mode;
	cache=null;
	if(sequences==null){//Collision
		state[7]=-1;
		return;
	}
	state[6]=0;
	state[7]=(byte)direction;
	loadTile(state[7], state[6]);
}
void setDuration(int duration, int jitter, int offset){
	state[5]=(byte)duration;
	// A positive duration is kept as is. Otherwise the offset is used, randomized when jitter is
	// not 0, and raised by jitter when it is 1 or more.
	if(state[5]>0) return;
	state[5]=(byte)offset;
	// With duration 0, offset 4 and jitter 2, the result is 4 plus randomInt(5)-1 plus 2.
	if(jitter!=0)
		state[5]+=world.randomInt(5)-1;
	if(jitter>=1)
		state[5]+=jitter;
}
void setup(int col, int row, short[][] frameSets,
		int config, int commandId, byte[] counters){
	// Current and start cells are both set, and the screen position is derived from the start
	// cell; a null frameSets keeps the earlier config and sequences.
	state[2]=state[0]=(byte)col;
	state[1]=state[3]=(byte)row;
	inView=false;
	cache=null;
	world.toScreen(state[2], state[3], position);
	state[8]=(byte)commandId;
	state[7]=-1;
	if(frameSets!=null){
		this.config=config;
		this.sequences=frameSets;
		state[11]=2;
	}
	// 0 turns off the event-8 countdown that tick runs.
	position[2]=0;
}
int getCost(int mapType){
	if(mapType<2) return position[1];
	// Grid cost is y*100+100-x, so (x=3, y=5) costs 597. Lower mapType values use screen y.
	return state[1]*100+100-state[0];
}
boolean updateInView(short[] viewBox){
	// Only collision actors or actors with a playing sequence can be visible.
	boolean visible=(state[7]>=0||sequences==null);
	if(visible){
		if(sequences==null){//Collision
			// The cell is tested against the view range in viewState[2..5], widened by one cell on
			// each side.
			visible=(state[0]>=world.viewState[2]-1
				&&state[0]<world.viewState[4]+1
				&&state[1]>=world.viewState[3]-1
				&&state[1]<world.viewState[5]+1);
		}
		else{
			short[] frameBox={0, 0, 0, 0};
			int x=position[0]+world.viewState[6];
			int y=position[1]+world.viewState[7];
			short[] frame=sequences[state[7]];
			// The frame index is clamped because a longer cache can push state[6] past the
			// sequence's end.
			int index=Math.min(state[6], frame.length-1);
			world.canvas.shapeBounds(x, y, frame[index], frameBox, -1);
			visible=GameCanvas.intersectBounds(viewBox, frameBox);
		}
	}
	if(inView!=visible){
		// Events fire only for sequences above 0, so an actor on sequence 0 gets no event 5 or 12.
		if(state[7]>0){
			if(visible) tick(5, 0);
			else tick(12, 0);
		}
		world.dirtyFlags|=4;
		inView=visible;
	}
	return inView;
}
short[] getBounds(){
	if(sequences==null) return null;
	return sequences[sequences.length-1];
}
void onStep(int key, boolean pressed){}
void clearSequence(){state[7]=-1;}
/**
 * Ranks the four directions toward (x, y): 0 for positive dy, 1 for positive dx, 2 and 3 for the
 * opposites. The offset is scaled by 10 first, so x=103 from 100 targets 130. The longer axis
 * comes first, the shorter axis fills slots 1 and 2, and the reverse goes last; ties favour x.
 */
void computeDirections(byte[] directions, int x, int y){
	int targetX=(x-position[0])*10 + position[0];
	int targetY=(y-position[1])*10 + position[1];
	short[] targetGrid=world.toGrid(targetX, targetY, null, true);
	int dx=targetGrid[0]-state[0];
	int dy=targetGrid[1]-state[1];
	if(Math.abs(dy)>Math.abs(dx)){
		if(dy>0){
			directions[0]=0;
			directions[3]=2;
		}
		else{
			directions[0]=2;
			directions[3]=0;
		}
		if(dx>0){
			directions[1]=1;
			directions[2]=3;
		}
		else{
			directions[1]=3;
			directions[2]=1;
		}
	}
	else{
		if(dx>0){
			directions[0]=1;
			directions[3]=3;
		}
		else{
			directions[0]=3;
			directions[3]=1;
		}
		if(dy>0){
			directions[1]=0;
			directions[2]=2;
		}
		else{
			directions[1]=2;
			directions[2]=0;
		}
	}
}
/**
 * In view, it waits out state[11] cycles, then enters path mode on the first ranked direction
 * whose step hits nothing. If all four are blocked, nothing changes.
 */
private void updateState(int rate){
	int i;
	if(sequences==null) return;
	switch(rate){
		case 0:
			setMode(state[9], 0);
			break;
		default:
			if(inView){
				//in view: head for the first free direction toward the camera
				if(state[11]>0){
					--state[11];
					break;
				}
				byte[] directions={0, 0, 0, 0};
				computeDirections(directions,
					world.camera.position[0],
					world.camera.position[1]);
				int hitNum=config>>10&0x3f;
				short[] point;
				for(i=0; i<directions.length; ++i){
					point=world.offsetPoint(position[0],
						position[1], hitNum,
						directions[i]);
					short xa=point[0];
					short ya=point[1];
					Actor collided=world.hitTest(xa, ya,
						(config>>16&0xff),
						(config>>24&0xff),
						this, true);
					// The camera and actors with no playing sequence do not block a step.
					if(collided==null
						||collided==world.camera
						||collided.state[7]<0){
						setMode(directions[i], 1);
						return;
					}
				}
			}
			else{
				setMode(state[9], 0);
				state[11]=2;//idle before starting
			}
	}
}
boolean tick(int event, int arg){
	int rateAr=this.config>>4&0x3f;
	if(event>=0){
		// Level-0 actors with sequences ignore events and return false.
		if(rateAr<=0&&this.sequences!=null)
			return false;
		// A positive command ID picks its own table entry. Otherwise the shared defaultScript runs
		// with cell value 1.
		if(this.state[8]>0)
			return this.world.runScript(
				this.world.commandTable[this.state[8]],
				event,
				this.world.pieceState(-1, this.state[8], 0, false),
				this.world.pieceState(-1, 0, 0, false),
				this.world.commandStrings[this.state[8]],
				this);
		return this.world.runScript(defaultScript, event, 1,
			this.world.pieceState(-1, 0, 0, false),
			this.world.commandStrings[0], this);
	}
	boolean frameCycled=false;
	boolean mid=false;
	int frameCount;
	boolean advanced=false;
	if(this.state[7]>=0
		&&this.sequences!=null){
		int frameRate=(this.config&0xf)*this.speed;
		// The frame rate is the rate nibble times speed: rate 3 and speed 2 advance when
		// counters[0] is a multiple of 6. A rate below 2 advances on every tick. counters[0] is
		// reset here on each advance.
		if(frameRate<2||this.world.counters[0]%frameRate==0){
			this.world.counters[0]=0;
			frameCount=this.sequences[this.state[7]].length;
			advanced=true;
			if(this.cache!=null&&frameCount<this.cache.length)
				frameCount=this.cache.length;
			if(this.state[6]+1<frameCount){
				this.state[6]++;
				if(this.cache!=null
					&&this.state[6]==(this.cache.length*2/3))
					mid=true;
			}
			else{
				this.state[6]=0;
				frameCycled=true;
			}
			this.loadTile(this.state[7], this.state[6]);
			this.world.dirtyFlags|=1;
		}
	}
	int step;
	Actor collided;
	short[] point;
	byte[] directions;
	short xa, ya;
	switch(this.state[10]){
		case 1://path
			if(this.sequences!=null){
				step=this.config>>10&0x3f;
				point=this.world.offsetPoint(this.position[0],
					this.position[1], step,
					this.state[9]);
				xa=point[0];
				ya=point[1];
				collided=this.world.hitTest(xa, ya,
					this.config>>16&0xff,
					this.config>>24&0xff,
					this, true);
				// Level 0 stops on a collision actor, or on an actor whose event 4 returns true.
				// Higher levels switch to chase toward the camera. After that, only a collision
				// actor is cleared, and only then does the step go ahead.
				if(collided!=null
					&&collided!=this){
					if(rateAr==0){
						if(collided.sequences==null)
							return true;
						if(collided.tick(4, 0))
							return true;
					}
					else{
						directions=new byte[]{(byte)0, (byte)0,
							(byte)0, (byte)0};
						computeDirections(directions,
							this.world.camera.position[0],
							this.world.camera.position[1]);
						//chase
						setMode(directions[0], 3);
					}
					if(collided.sequences==null)//collision
						collided=null;
				}
				if(collided==null){
					this.position[0]=xa;
					this.position[1]=ya;
					point=this.world.toGrid(this.position[0],
						this.position[1], null, true);
					this.state[0]=(byte)point[0];
					this.state[1]=(byte)point[1];
					// At level 0 the view follows the actor.
					if(rateAr==0)
						this.world.moveView(position[0],
							position[1], false, false);
					this.world.dirtyFlags|=2;
				}
			}
			if(frameCycled&&(rateAr!=0))
					this.updateState(rateAr);
			break;
		case 3://chase
			if(frameCycled)
				this.updateState(rateAr);
			break;
		case 2:
			if(frameCycled)
				this.updateState(rateAr);
			break;
		case 6:
			if(frameCycled)
				this.updateState(rateAr);
			break;
		case 0://idle
			// The idle timer drops on every tick. At a cycle's end, any time left switches to wait
			// mode; otherwise levels above 0 call updateState.
			if(this.state[4]>0)
				--this.state[4];
			if(!frameCycled) break;
			if(this.state[4]>0)
				this.setMode(this.state[9], 4);
			else if(rateAr>0){
				this.updateState(rateAr);
			}
			break;
		case 4://wait
			// Wait counts down once per tick, then returns to idle.
			if(this.state[4]>0){
				--this.state[4];
				break;
			}
			this.setMode(this.state[9], 0);
			break;
		case 5://invisible
			if(frameCycled)
				this.clearSequence();
			break;
	}
	// onStep runs only in modes below 3; advanced tells it whether a frame was loaded.
	if(this.state[10]<3)
		this.onStep(arg, advanced);
	// position[2] counts ticks down; reaching 0 returns the result of event 8.
	if(this.position[2]>0){
		--this.position[2];
		if(this.position[2]<=0)
			return this.tick(8, 0);
	}
	return false;
}
void onEvent(int value){}
/**
 * Bits 26-29 of the shape flag give speed. Bits 13-20 and the low byte index canvas values whose
 * four bytes, each minus 0x80, become bonusA-D and bonusE-H; byte 0x85 gives 5. A flag of -1
 * returns false, leaving the bonuses at 0 and speed at 1.
 */
boolean loadTile(int sequence, int frame){
	bonusC=bonusB=bonusA=0;
	this.bonusB=this.bonusD=this.bonusH=0;
	this.bonusF=this.bonusG=this.bonusE=0;
	speed=1;
	int data=world.canvas.getShapeFlag(sequences[sequence][frame]);
	if(data==-1) return false;
	speed=(byte)(data>>26&0xf);
	byte indexFrame=(byte)(data&0xff);
	data=(byte)(data>>13&0xff);
	byte preWord=(byte)data;
	data=world.canvas.getValue(preWord);
	if(data!=0){
		bonusA=(byte)((byte)(data>>24&0xff)-0x80);
		bonusB=(byte)((byte)(data>>16&0xff)-0x80);
		bonusC=(byte)((byte)(data>>8&0xff)-0x80);
		bonusD=(byte)((byte)(data&0xff)-0x80);
	}
	data=world.canvas.getValue(indexFrame);
	if(data!=0){
		bonusE=(byte)((byte)(data>>24&0xff)-0x80);
		bonusF=(byte)((byte)(data>>16&0xff)-0x80);
		bonusG=(byte)((byte)(data>>8&0xff)-0x80);
		bonusH=(byte)((byte)(data&0xff)-0x80);
	}
	return true;
}
}
