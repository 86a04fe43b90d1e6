/*
 * Renders a TV-style station overlay from a JSON feed in one of three modes: a home dashboard, a
 * screensaver with scrolling tickers and rotating cards, and a full-screen radar page. setFeed
 * stores the feed and rebuilds the journal and radio ticker strings, and onDraw scales a fixed
 * 1600x900 layout to the view and dispatches on mode. While active is set in HOME or SAVER mode,
 * onDraw schedules its own next frame: every 35 ms when a ticker is shown, or every 250 ms when
 * both are hidden and only card rotation needs time. All drawing shares one Paint, and each helper
 * sets its typeface, size, colour or style before use.
 */
package ru.melredor.orbita;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class TvOverlay extends View {
    enum Mode {HOME, SAVER, RADAR}
    /**
     * Opaque ARGB colours used across the layouts; other colours appear as inline literals,
     * several with partial alpha.
     */
    static final int BACK = 0xFF0D1218;
    static final int PANEL = 0xFF151E26;
    static final int EDGE = 0xFF34424D;
    static final int MUTED = 0xFFA5B5C0;
    static final int INK = 0xFFEFF4F6;
    static final int MINT = 0xFFB1E5CC;
    static final int AMBER = 0xFFFFD49B;
    /**
     * Index i of this array matches cards[i] and the checks in activeCard, and saver picks a card
     * layout by comparing against these entries, so order and text must stay in step.
     */
    static final String[] CARDS = {"Радар","Рейс и причалы","Время и вахта","Сигналы"};
    private static final Typeface SANS = Typeface.create("sans-serif", Typeface.NORMAL);
    private static final Typeface BOLD = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    private static final Typeface MONO = Typeface.MONOSPACE;
    /**
     * Shared by every helper; outline and radar switch it to STROKE and set it back to FILL, which
     * rect and text rely on.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private JSONObject feed = new JSONObject();
    private String journal = "", exchange = "";
    /**
     * Ticker scroll origins in uptime milliseconds, reset only when the matching ticker text
     * changes.
     */
    private long journalStart, radioStart;
    /**
     * Origin for the saver card rotation clock read by activeCard.
     */
    private long saverStart = SystemClock.uptimeMillis();
    Mode mode = Mode.HOME;
    boolean showJournal = true, showExchange = true, active;
    final boolean[] cards = {true,true,true,true};
    /**
     * Length in seconds of one card slot; it must be positive because activeCard takes seconds
     * modulo it.
     */
    int interval = 120;
    String frameStatus = "Загружаем вид станции";
    TvOverlay(Context context){super(context);setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);}
    /**
     * The rotation clock restarts only on a real mode change, so calling show with the current
     * mode does not reset the card cycle.
     */
    void show(Mode value){if(mode!=value) saverStart=SystemClock.uptimeMillis();mode=value;invalidate();}
    void restartCards(){saverStart=SystemClock.uptimeMillis();}
    /**
     * Collects the indices of cards that are enabled and have feed data, then shows one per
     * interval slot, visible only for its first 15 seconds. With interval 120, eligible cards
     * {0,2,3} and seconds 250: 250%120=10 is under 15, and (250/120)%3=2 selects index 3, giving
     * "Сигналы". At seconds 140 the remainder is 20, so the result is empty.
     */
    String activeCard(long seconds){
        List<Integer> active = new ArrayList<>(4);
        if(cards[0]&&World.obj(feed,"radar").length()>0)active.add(0);
        if(cards[1]&&World.obj(feed,"summary").length()>0)active.add(1);
        if(cards[2]&&World.obj(feed,"station").length()>0)active.add(2);
        if(cards[3]&&signal().length()>0)active.add(3);
        if(active.isEmpty()||seconds%interval>=15)return "";
        return CARDS[active.get((int)((seconds/interval)%active.size()))];
    }
    /**
     * Builds one ticker line per non-empty event and per non-empty radio message, each prefixed
     * with a formatted time. The 18-line radio limit is checked only after a whole entry, so one
     * entry with many messages can push the count past 18.
     */
    void setFeed(JSONObject next){feed=next;List<String> events=new ArrayList<>(),radio=new ArrayList<>();
        for(JSONObject event:World.items(World.obj(feed,"summary"),"events")){String text=World.str(event,"text");if(!text.isEmpty())events.add(World.time(World.str(event,"at"))+"  "+text);}
        for(JSONObject entry:World.items(World.obj(feed,"radio"),"entries")){for(JSONObject message:World.items(entry,"messages")){String text=World.str(message,"text");if(!text.isEmpty())radio.add(World.time(World.str(entry,"at"))+"  "+World.str(World.obj(message,"from"),"name")+" → "+World.str(World.obj(message,"to"),"name")+"  ·  "+text);}if(radio.size()>=18)break;}
        String journalText=String.join("     ◆     ",events),radioText=String.join("     ◆     ",radio);
        // Keeping the old start time when a refresh carries identical text lets the ticker keep
        // scrolling without jumping back.
        if(!journalText.equals(journal)){journal=journalText;journalStart=SystemClock.uptimeMillis();}
        if(!radioText.equals(exchange)){exchange=radioText;radioStart=SystemClock.uptimeMillis();}invalidate();}
    // Layout is drawn in a virtual 1600x900 space and scaled to the view size.
    @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);canvas.save();canvas.scale(getWidth()/1600f,getHeight()/900f);switch(mode){case HOME:home(canvas);break;case SAVER:saver(canvas);break;case RADAR:radarPage(canvas);break;}canvas.restore();if(active&&(mode==Mode.SAVER||mode==Mode.HOME))postInvalidateDelayed(!showJournal&&!showExchange?250L:35L);}

    /**
     * The outlined frame at 54..1053 by 121..684 carries frameStatus in a translucent strip along
     * its bottom. Tickers stack downward from y 696, so hiding the journal moves the radio ticker
     * up into its place.
     */
    private void home(Canvas canvas){
        text(canvas,"Орбита ТВ",58,50,17,MINT,MONO);text(canvas,"Орбитальная станция Империи",58,91,38,INK,BOLD);
        String stamp=World.str(World.obj(feed,"summary"),"hour");right(canvas,World.date(stamp)+"   "+World.time(stamp),1465,74,24,MINT,MONO);
        outline(canvas,54,121,1053,684,EDGE);rect(canvas,59,627,1050,683,0x830B111B);right(canvas,frameStatus,1032,658,16,INK,MONO);
        int y=696;if(showJournal){ticker(canvas,54,y,999,"Журнал",journal,MINT,journalStart,false);y+=52;}if(showExchange)ticker(canvas,54,y,999,"Радиообмен",exchange,AMBER,radioStart,false);
        // The on-board count adds crew and guests through optInt, which gives 0 for a missing key.
        card(canvas,1080,121,1546,344,PANEL,EDGE);text(canvas,"Сводка станции",1100,155,23,INK,BOLD);JSONObject pop=World.obj(World.obj(feed,"summary"),"population");if(pop.length()>0)right(canvas,pop.optInt("crew")+pop.optInt("guests")+" на борту",1526,155,16,MUTED,SANS);text(canvas,"Ближайшее прибытие",1100,183,16,MUTED,SANS);flight(canvas,1100,188,426);JSONObject alert=signal();if(alert.length()>0){text(canvas,shorten(World.str(alert,"title"),31),1100,320,18,AMBER,BOLD);right(canvas,shorten(World.str(alert,"detail"),20),1526,320,17,AMBER,MONO);}
        // Contact rows start at y 660 and step by 27, so at most three fit (660, 687, 714) before
        // 741 exceeds 720.
        card(canvas,1080,356,1546,806,PANEL,EDGE);text(canvas,"Радар порта",1100,392,23,INK,BOLD);right(canvas,contactsLabel(),1526,392,16,MUTED,SANS);radar(canvas,1100,410,426,224);int cy=660;for(JSONObject c:World.items(World.obj(feed,"radar"),"contacts")){if(cy>720)break;text(canvas,shorten(World.str(c,"label"),28),1100,cy,17,INK,SANS);right(canvas,phase(World.str(c,"phase")),1526,cy,15,MUTED,SANS);cy+=27;}
    }
    /**
     * With both tickers on, the journal sits at 767 above the radio at 816; a lone ticker of
     * either kind takes the 816 row.
     */
    private void saver(Canvas canvas){
        if(showJournal&&showExchange)ticker(canvas,54,767,1492,"Журнал",journal,MINT,journalStart,true);else if(showJournal)ticker(canvas,54,816,1492,"Журнал",journal,MINT,journalStart,true);
        if(showExchange)ticker(canvas,54,816,1492,"Радиообмен",exchange,AMBER,radioStart,true);
        String active=activeCard((SystemClock.uptimeMillis()-saverStart)/1000);if(active.isEmpty())return;
        // Each branch draws one glass card at the top right. The station card lists at most four
        // watch rows (y 116, 142, 168 and 194; 220 stops the loop) and passes "Свободен" as the
        // fallback name. The final branch serves the signals card.
        if(CARDS[0].equals(active)){glass(canvas,1180,39,366,194,false);text(canvas,"Радар порта",1198,71,20,MINT,BOLD);right(canvas,contactsLabel(),1528,71,15,MUTED,MONO);radar(canvas,1196,80,334,141);}
        else if(CARDS[1].equals(active)){glass(canvas,1180,39,366,174,false);text(canvas,"Ближайшее прибытие",1198,72,20,MINT,BOLD);flight(canvas,1198,104,330);}
        else if(CARDS[2].equals(active)){glass(canvas,1180,39,366,228,false);JSONObject station=World.obj(feed,"station"),people=World.obj(station,"people");String stamp=World.str(station,"hour");text(canvas,"Текущая вахта",1198,72,20,MINT,BOLD);right(canvas,World.date(stamp),1528,72,15,MUTED,MONO);text(canvas,World.time(stamp),1198,120,39,MINT,MONO);int y=116;for(JSONObject watch:World.items(station,"watch")){if(y>211)break;String person=World.str(World.obj(people,World.str(watch,"person")),"name","Свободен");text(canvas,shorten(World.str(watch,"title"),26),1198,39+y,16,INK,SANS);right(canvas,shorten(person,15),1528,39+y,16,INK,BOLD);y+=26;}}
        else{JSONObject alert=signal();glass(canvas,1180,39,366,150,true);text(canvas,"critical".equals(World.str(alert,"level"))?"Критический сигнал":"Предупреждение",1198,72,20,AMBER,BOLD);text(canvas,shorten(World.str(alert,"title"),29),1198,111,20,INK,BOLD);text(canvas,shorten(World.str(alert,"detail"),28),1198,159,27,AMBER,MONO);}    }
    /**
     * Contact rows step 49 from y 164 while y stays at or below 700, which allows eleven rows. The
     * empty-state text appears only when no row was drawn and y still equals 164.
     */
    private void radarPage(Canvas canvas){rect(canvas,0,0,1600,900,BACK);text(canvas,"Радар порта",55,80,38,INK,BOLD);radar(canvas,55,125,850,580);float y=164;for(JSONObject c:World.items(World.obj(feed,"radar"),"contacts")){if(y>700)break;text(canvas,shorten(World.str(c,"label"),30),940,y,24,INK,BOLD);right(canvas,phase(World.str(c,"phase")),1540,y,20,MINT,SANS);y+=49;}if(y==164)text(canvas,"Нет данных о контактах",940,164,24,MUTED,SANS);}
    private String contactsLabel(){return "Контактов · "+World.arr(World.obj(feed,"radar"),"contacts").length();}
    /**
     * Rings sit at 31, 61 and 89 percent of the box. Contacts are placed by phase only, at fixed
     * offsets from the centre, with unknown phases near it at (-0.03, 0.08). Index i spreads them
     * into three columns 16 px apart and rows 12 px apart, up to 12 diamonds made from 8 px
     * squares rotated 45 degrees.
     */
    private void radar(Canvas canvas,float x,float y,float width,float height){rect(canvas,x,y,x+width,y+height,0x3512202A);paint.setColor(0x836E938F);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1f);float cx=x+width/2f,cy=y+height/2f;float[] rings=new float[]{.31f,.61f,.89f};for(float r:rings)canvas.drawOval(cx-width*r/2f,cy-height*r/2f,cx+width*r/2f,cy+height*r/2f,paint);canvas.drawLine(cx-width*.45f,cy,cx+width*.45f,cy,paint);canvas.drawLine(cx,cy-height*.44f,cx,cy+height*.44f,paint);paint.setStyle(Paint.Style.FILL);text(canvas,"Станция",cx+11,cy+6,14,MINT,MONO);text(canvas,"Подход",x+12,y+20,13,MUTED,MONO);right(canvas,"Пролёт",x+width-12,y+height-12,13,MUTED,MONO);int i=0;for(JSONObject c:World.items(World.obj(feed,"radar"),"contacts")){if(i>=12)break;String phase=World.str(c,"phase");float nx=("approach".equals(phase)?-.33f:("holding".equals(phase)?-.13f:("departure".equals(phase)?.19f:("flyby".equals(phase)?.27f:-.03f))))*width+cx+(i%3)*16;float ny=("approach".equals(phase)?-.18f:("holding".equals(phase)?-.32f:("departure".equals(phase)?.20f:("flyby".equals(phase)?.24f:.08f))))*height+cy+(i/3)*12;paint.setColor("flyby".equals(phase)?AMBER:MINT);canvas.save();canvas.rotate(45,nx,ny);canvas.drawRect(nx-4,ny-4,nx+4,ny+4,paint);canvas.restore();i++;}}
    /**
     * The ETA uses estimatedAt, falling back to plannedAt. The first five date characters are
     * appended when the date differs from the summary hour's date. Three sector boxes share the
     * width with two 7 px gaps: width 426 gives boxes of 137.33.
     */
    private void flight(Canvas canvas,float x,float y,float width){JSONObject summary=World.obj(feed,"summary"),arrival=World.obj(World.obj(World.obj(summary,"movements"),"next"),"arrival");text(canvas,World.str(arrival,"ship","Нет рейса"),x,y+29,33,MINT,MONO);String stamp=World.str(arrival,"estimatedAt",World.str(arrival,"plannedAt"));String eta=World.time(stamp),date=World.date(stamp);if(date.length()>=5&&!date.equals(World.date(World.str(summary,"hour"))))eta+=" · "+date.substring(0,5);right(canvas,eta,x+width,y+25,19,INK,MONO);float boxWidth=(width-14)/3;String[] ids={"A","B","C"};for(int i=0;i<3;i++){String state=World.str(World.byId(World.obj(feed,"radar"),"sectors",ids[i]),"state");outline(canvas,x+i*(boxWidth+7),y+46,x+i*(boxWidth+7)+boxWidth,y+82,0x88536A73);text(canvas,ids[i]+" "+("clear".equals(state)?"Свободен":("occupied".equals(state)?"Занят":("limited".equals(state)?"Ограничен":"—"))),x+i*(boxWidth+7)+7,y+70,14,INK,SANS);}}
    /**
     * Returns the first critical signal, otherwise the first signal, otherwise an empty object
     * that callers test with length().
     */
    private JSONObject signal(){List<JSONObject> values=World.items(World.obj(World.obj(feed,"summary"),"stationStatus"),"signals");for(JSONObject value:values)if("critical".equals(World.str(value,"level")))return value;return values.isEmpty()?new JSONObject():values.get(0);}
    /**
     * Text is clipped to the area right of the label column and scrolls only when wider than
     * width-207. The offset grows about 49 px per second modulo text width plus 110, and a second
     * copy drawn 110 px behind fills the wrap gap. For a 2000 px text, 10 s gives an offset of
     * 490. In saver mode the label's alpha is replaced with 0xE2.
     */
    private void ticker(Canvas canvas,float x,float y,float width,String label,String value,int color,long start,boolean saver){rect(canvas,x,y,x+width,y+48,saver?0x80101A26:0xFF131B24);rect(canvas,x+179,y,x+180,y+48,0x70536875);text(canvas,"◆ "+label,x+15,y+30,15,saver?(color&0xFFFFFF)|0xE2000000:color,BOLD);canvas.save();canvas.clipRect(x+193,y,x+width-12,y+48);String text=value.isEmpty()?(feed.length()==0?"Ожидание данных":"Нет записей"):value;configure(21,saver?0xE8F0F7FB:INK,SANS);float measuredWidth=paint.measureText(text),offset=measuredWidth<=width-207?0:(SystemClock.uptimeMillis()-start)*.049f%(measuredWidth+110);canvas.drawText(text,x+193-offset,y+31,paint);if(offset>0)canvas.drawText(text,x+193-offset+measuredWidth+110,y+31,paint);canvas.restore();}
    /**
     * Unrecognised phases are shown as their raw value.
     */
    private static String phase(String phase){switch(phase){case "approach":return "На подходе";case "holding":return "Ожидание";case "departure":return "Отход";case "flyby":return "Пролёт";case "berth":return "Стоянка";default:return phase;}}
    /**
     * Keeps max-1 characters plus an ellipsis, so "abcdef" with max 4 becomes "abc…".
     */
    private static String shorten(String text,int max){return text.length()>max?text.substring(0,max-1)+"…":text;}
    /**
     * A warning card gets an amber, warmer-edged border and a solid 3 px amber bar on its left
     * edge.
     */
    private void glass(Canvas canvas,float x,float y,float width,float height,boolean warning){card(canvas,x,y,x+width,y+height,0x92101925,warning?0x99FFBF73:0x768AC1B1);if(warning)rect(canvas,x,y,x+3,y+height,AMBER);}
    private void card(Canvas canvas,float left,float top,float right,float bottom,int fill,int stroke){rect(canvas,left,top,right,bottom,fill);outline(canvas,left,top,right,bottom,stroke);}
    private void rect(Canvas canvas,float left,float top,float right,float bottom,int color){paint.setColor(color);canvas.drawRect(left,top,right,bottom,paint);}
    private void outline(Canvas canvas,float left,float top,float right,float bottom,int color){paint.setColor(color);paint.setStrokeWidth(1f);paint.setStyle(Paint.Style.STROKE);canvas.drawRect(new RectF(left,top,right,bottom),paint);paint.setStyle(Paint.Style.FILL);}    
    private void configure(float size,int color,Typeface face){paint.setTypeface(face);paint.setTextSize(size);paint.setColor(color);}
    private void text(Canvas canvas,String value,float x,float y,float size,int color,Typeface face){configure(size,color,face);canvas.drawText(value,x,y,paint);}    
    /**
     * Right-aligns by measuring with the paint just configured, so x is the text's right edge.
     */
    private void right(Canvas canvas,String value,float x,float y,float size,int color,Typeface face){configure(size,color,face);canvas.drawText(value,x-paint.measureText(value),y,paint);}
}
