/*
 * Builds a production-group editor from a JSON catalog supplied by a Backend that lists armies,
 * their factories and per-type unit lists. Users go through dialogs from army to factory to unit
 * type to one of three slots, then set unit counts and order and save the group as JSON in
 * SharedPreferences under a key built from army, type, slot and factory. bindFactory later reads
 * the groups saved for the currently selected factory and adds one numbered button per valid
 * group, which passes the saved JSON to Backend.request. The constructor parses the catalog once
 * and moves groups stored under older factory-less keys; every later method reads the shared
 * armies map and preferences.
 */
package me.obtebex.zh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NexusProductionUI {
    /**
     * catalog() must return the JSON text parsed by the constructor, image() supplies unit
     * portraits by the catalog's image path, and request() receives a saved group's JSON when its
     * preset button is tapped.
     */
    public interface Backend {
        String catalog();
        Drawable image(String relativePath);
        void request(long factory, String army, String type, String presetJson, Completion completion);
    }
    /**
     * The only caller shown passes a completion that ignores all three values.
     */
    public interface Completion { void complete(int status,int reason,String message); }

    private final Activity activity; private final SharedPreferences preferences;
    private final Backend backend; private final boolean ar;
    /**
     * Keyed by army id; insertion order follows the catalog, which fixes the order of the army
     * list dialog.
     */
    private final LinkedHashMap<String,Army> armies=new LinkedHashMap<>();
    /**
     * Throws JSONException when the version is not 1, a required field is missing, a command
     * repeats within one type, an army id repeats, or a unit cost is negative, so a bad catalog
     * yields no instance.
     */
    public NexusProductionUI(Activity a,Backend b,boolean arabic) throws JSONException {
        activity=a; backend=b; ar=arabic; preferences=a.getSharedPreferences("nexus.production.v1",0);
        JSONObject root=new JSONObject(b.catalog());
        if(root.getInt("version")!=1) throw new JSONException("Unsupported catalog");
        JSONArray armyArray=root.getJSONArray("armies");
        for(int i=0;i<armyArray.length();i++){
            JSONObject ao=armyArray.getJSONObject(i); Army army=new Army(ao.getString("id"),ao.getString("label"));
            JSONObject types=ao.getJSONObject("types");
            // Only these three type keys are read, in this fixed order; other keys are ignored,
            // and absent or empty arrays are skipped, so army.types only holds types with at least
            // one unit.
            for(String type:Arrays.asList("infantry","vehicles","aircraft")){
                JSONArray values=types.optJSONArray(type); if(values==null||values.length()==0)continue;
                List<Unit> units=new ArrayList<>(); HashSet<String> commands=new HashSet<>();
                // Commands must be unique within one type's list only; the same command may appear
                // under two types.
                for(int j=0;j<values.length();j++){Unit u=new Unit(values.getJSONObject(j));if(!commands.add(u.command))throw new JSONException("Duplicate command");units.add(u);}army.types.put(type,units);
            }
            JSONArray factories=ao.optJSONArray("factories");
            // A later factory with the same id replaces the earlier one's value in the map.
            if(factories!=null)for(int j=0;j<factories.length();j++){Factory f=new Factory(factories.getJSONObject(j));army.factories.put(f.id,f);}
            // The army is added only after its types and factories are complete; a repeated id
            // makes the whole constructor fail.
            if(armies.put(army.id,army)!=null)throw new JSONException("Duplicate army");
        }
        // Migration runs last because matching a legacy group needs every factory's command set to
        // be parsed.
        migrateLegacy();
    }
    private String tr(String en,String arText){return NexusLocale.text(en,arText);}
    /**
     * Converts dp to pixels with rounding; for example, at density 2.75, dp(48) is 132.
     */
    private int dp(int dp){return Math.round(dp*activity.getResources().getDisplayMetrics().density);}
    /**
     * Any type other than infantry or vehicles gets the Aircraft label.
     */
    private String type(String t){return t.equals("infantry")?tr("Infantry","المشاة"):t.equals("vehicles")?tr("Vehicles","المركبات"):tr("Aircraft","الطائرات");}
    /**
     * The length prefix keeps keys unambiguous when ids contain colons; for example, army "a:b",
     * type infantry, slot 0 gives "3:a:b:infantry:0".
     */
    private String legacyKey(String army,String type,int slot){return army.length()+":"+army+":"+type+":"+slot;}
    /**
     * Appends the factory the same way; with factory "war" the key above becomes
     * "3:a:b:infantry:0:3:war".
     */
    private String key(String army,String type,int slot,String factory){return legacyKey(army,type,slot)+":"+factory.length()+":"+factory;}
    /**
     * A missing or unparseable value both yield null, so callers treat a corrupt entry like an
     * empty slot.
     */
    private JSONObject read(String k){String s=preferences.getString(k,null);try{return s==null?null:new JSONObject(s);}catch(JSONException e){return null;}}
    private JSONObject saved(String ar,String t,int s,String f){return read(key(ar,t,s,f));}

    /**
     * A group fits a factory when its factoryType is empty or equals the factory id, it has at
     * least one entry, and every entry's command is one the factory can build; a missing entries
     * array or command throws.
     */
    private boolean matches(Factory factory,JSONObject group) throws JSONException {
        String target=group.optString("factoryType","");
        if(!target.isEmpty()&&!target.equals(factory.id))return false;
        JSONArray entries=group.getJSONArray("entries"); if(entries.length()==0)return false;
        for(int i=0;i<entries.length();i++)if(!factory.commands.contains(entries.getJSONObject(i).getString("command")))return false;
        return true;
    }
    // Copies groups saved under keys without a factory to every matching factory's key, then drops the old key.
    private void migrateLegacy() throws JSONException {
        // All writes go into one editor, which is applied once and only if some legacy key was
        // moved.
        SharedPreferences.Editor editor=preferences.edit(); boolean changed=false;
        // Slots 0 to 2 correspond to the three slots offered by showSlots.
        for(Army army:armies.values())for(String type:army.types.keySet())for(int slot=0;slot<3;slot++){
            String old=legacyKey(army.id,type,slot); JSONObject group=read(old); if(group==null)continue;
            // An existing new-format key is never overwritten. Each factory gets its own copy with
            // factoryType pinned to it, so later matches tie the group to that factory. If every
            // matching factory already has a group, moved stays false and the legacy key is kept.
            try{boolean moved=false;for(Factory factory:army.factories.values())if(matches(factory,group)){String replacement=key(army.id,type,slot,factory.id);if(preferences.contains(replacement))continue;JSONObject copy=new JSONObject(group.toString());copy.put("factoryType",factory.id);editor.putString(replacement,copy.toString());moved=true;}
            // A malformed legacy group makes matches throw; that slot is skipped and its old key
            // is left in place.
            if(moved){editor.remove(old);changed=true;}}catch(JSONException ignored){}
        }
        if(changed)editor.apply();
    }
    /**
     * Yields the selection's factoryType, or an empty string when the selection JSON cannot be
     * parsed or lacks the field.
     */
    private String selectionFactory(){try{return new JSONObject(NexusProductionBackend.nativeSelection()).optString("factoryType");}catch(JSONException e){return "";}}

    /**
     * When the current selection names a known army and one of its factories, the army and factory
     * choices are skipped and the type chooser opens directly.
     */
    public void show(){
        try{JSONObject s=new JSONObject(NexusProductionBackend.nativeSelection());Army a=armies.get(s.optString("army"));Factory f=a==null?null:a.factories.get(s.optString("factoryType"));if(f!=null){showTypes(a,f);return;}}catch(JSONException ignored){}
        showArmies();
    }
    private void showArmies(){
        // Armies without factories are left out because they would lead to an empty factory list.
        List<Army> values=new ArrayList<>(); for(Army a:armies.values())if(!a.factories.isEmpty())values.add(a);
        if(values.isEmpty()){new NexusGameDialog.Builder(activity).setMessage(tr("Production catalog is not ready.","قائمة الإنتاج غير جاهزة بعد.")).setPositiveButton(tr("Close","إغلاق"),null).show();return;}
        String[] labels=new String[values.size()];for(int i=0;i<labels.length;i++)labels[i]=values.get(i).label;
        // The click index w points into values, which has the same order as labels.
        new NexusGameDialog.Builder(activity).setTitle(tr("Choose a general","اختر الجنرال")).setItems(labels,(d,w)->showFactories(values.get(w))).setNegativeButton(tr("Close","إغلاق"),null).show();
    }
    private void showFactories(Army army){
        List<Factory> values=new ArrayList<>(army.factories.values());String[] labels=new String[values.size()];for(int i=0;i<labels.length;i++)labels[i]=values.get(i).label;
        new NexusGameDialog.Builder(activity).setTitle(army.label).setItems(labels,(d,w)->showTypes(army,values.get(w))).setNegativeButton(tr("Back","رجوع"),(d,w)->showArmies()).show();
    }
    /**
     * Keeps the catalog order of the type's units and drops those whose command the factory cannot
     * build; an unknown type gives an empty list.
     */
    private List<Unit> available(Army army,Factory factory,String type){List<Unit> out=new ArrayList<>();List<Unit> all=army.types.get(type);if(all!=null)for(Unit u:all)if(factory.commands.contains(u.command))out.add(u);return out;}
    private void showTypes(Army army,Factory factory){
        // Only types with at least one buildable unit are offered. With exactly one, the chooser
        // is skipped; with none, the dialog has no items.
        List<String> categories=new ArrayList<>();for(String c:army.types.keySet())if(!available(army,factory,c).isEmpty())categories.add(c);
        if(categories.size()==1){showSlots(army,factory,categories.get(0));return;}
        String[] labels=new String[categories.size()];for(int i=0;i<labels.length;i++)labels[i]=type(categories.get(i));
        new NexusGameDialog.Builder(activity).setTitle(army.label+" · "+factory.label).setItems(labels,(d,w)->showSlots(army,factory,categories.get(w))).setNegativeButton(tr("Back","رجوع"),(d,w)->showFactories(army)).show();
    }
    private void showSlots(Army army,Factory factory,String type){
        // There are always three slots, labeled like "1 · Create group" or "2 · " plus the saved
        // name.
        String[] labels=new String[3];for(int i=0;i<3;i++){JSONObject group=saved(army.id,type,i,factory.id);labels[i]=(i+1)+" · "+(group==null?tr("Create group","إنشاء مجموعة"):group.optString("name"));}
        // Back returns to the factory list, even when a type chooser came before this dialog.
        new NexusGameDialog.Builder(activity).setTitle(army.label+" · "+factory.label).setItems(labels,(d,w)->edit(army,factory,type,w)).setNegativeButton(tr("Back","رجوع"),(d,w)->showFactories(army)).show();
    }
    /**
     * Holds a mutable count per unit; edit keys its view maps by object identity.
     */
    static final class Line { final Unit unit; int count; Line(Unit unit,int count){this.unit=unit;this.count=count;} }

    /**
     * Returns the saved entries first, in saved order, then every other buildable unit with count
     * 0. For example, with saved [tank×2] and available [jeep, tank], the result is tank 2, then
     * jeep 0. Throws for a group that no longer matches, an unknown or repeated command (remove
     * returns null the second time), or a count outside 1 to 99.
     */
    private List<Line> load(Army army,Factory factory,String type,int slot) throws JSONException {
        LinkedHashMap<String,Unit> values=new LinkedHashMap<>();for(Unit u:available(army,factory,type))values.put(u.command,u);List<Line> lines=new ArrayList<>();
        JSONObject group=saved(army.id,type,slot,factory.id); if(group!=null){if(!matches(factory,group))throw new JSONException("Wrong factory");JSONArray entries=group.getJSONArray("entries");for(int i=0;i<entries.length();i++){JSONObject e=entries.getJSONObject(i);Unit u=values.remove(e.getString("command"));int count=e.getInt("count");if(u==null||count<1||count>99)throw new JSONException("Invalid entry");lines.add(new Line(u,count));}}
        for(Unit u:values.values())lines.add(new Line(u,0)); return lines;
    }

    private Button compact(String text){Button b=new NexusGameDialog.SoundButton(activity);b.setText(text);b.setAllCaps(false);b.setMinWidth(0);b.setMinimumWidth(0);b.setTextSize(18);return b;}
    /**
     * Rows whose count is above zero get the selected fill and border.
     */
    private GradientDrawable frame(boolean selected){GradientDrawable d=new GradientDrawable();d.setColor(selected?0xDD172735:0x99101820);d.setStroke(dp(1),selected?0xFFB9A35C:0xFF335C85);return d;}
    /**
     * A tap runs the action once. A long press repeats it every 95 ms until the finger lifts, the
     * touch is cancelled, or the button is detached, hidden or disabled. Each stop runnable goes
     * into stops so edit can halt every repeat at once.
     */
    private void repeat(Button button,Runnable action,List<Runnable> stops){
        Handler handler=new Handler(Looper.getMainLooper());boolean[] active={false};
        // The loop checks isEnabled because refresh disables plus at 99 and minus at 0, which ends
        // a held press at the limit.
        Runnable[] loop=new Runnable[1]; loop[0]=new Runnable(){@Override public void run(){if(!active[0]||!button.isShown()||!button.isEnabled()){active[0]=false;return;}action.run();handler.postDelayed(this,95);}};
        Runnable stop=()->{active[0]=false;handler.removeCallbacks(loop[0]);};stops.add(stop);
        button.setOnClickListener(v->action.run());
        button.setOnLongClickListener(v->{active[0]=true;loop[0].run();return true;});
        // Returning false lets the button still detect clicks and long clicks after this listener
        // has run.
        button.setOnTouchListener((v,e)->{if(e.getActionMasked()==MotionEvent.ACTION_UP||e.getActionMasked()==MotionEvent.ACTION_CANCEL)stop.run();return false;});
        button.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){@Override public void onViewAttachedToWindow(View v){}@Override public void onViewDetachedFromWindow(View v){stop.run();}});
    }
    private ImageView portrait(Unit unit){ImageView image=new ImageView(activity);image.setImageDrawable(backend.image(unit.image));image.setScaleType(ImageView.ScaleType.FIT_CENTER);image.setContentDescription(unit.label);GradientDrawable plate=new GradientDrawable();plate.setColor(0xFF0F1F27);plate.setStroke(dp(1),0xFF84A8B5);image.setBackground(plate);image.setPadding(dp(2),dp(2),dp(2),dp(2));return image;}
    /**
     * The image is min(280dp, 65% of screen width) wide and min(0.8 × width, 34% of screen height)
     * tall; for example, with 1080×2340 px at density 3, min(840, 702) gives 702 wide and min(562,
     * 796) gives 562 tall.
     */
    private void showUnitDetails(Unit unit){LinearLayout body=new LinearLayout(activity);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(dp(8),dp(8),dp(8),dp(8));ImageView image=portrait(unit);int imageWidth=Math.min(dp(280),Math.round(activity.getResources().getDisplayMetrics().widthPixels*0.65f));int imageHeight=Math.min(Math.round(imageWidth*0.8f),Math.round(activity.getResources().getDisplayMetrics().heightPixels*0.34f));LinearLayout.LayoutParams imageParams=new LinearLayout.LayoutParams(imageWidth,imageHeight);imageParams.gravity=Gravity.CENTER_HORIZONTAL;body.addView(image,imageParams);TextView facts=new TextView(activity);facts.setTextSize(16);facts.setPadding(0,dp(12),0,dp(8));facts.setText("$"+unit.cost+"\n\n"+(unit.requirements.isEmpty()?tr("Availability is checked by the original game when ordered.","تتحقق اللعبة من إتاحة الوحدة عند طلبها."):unit.requirements));body.addView(facts,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));ScrollView scroll=new ScrollView(activity);scroll.addView(body);new NexusGameDialog.Builder(activity).setTitle(unit.label).setView(scroll).setPositiveButton(tr("Close","إغلاق"),null).show();}

    private void edit(Army army,Factory factory,String type,int slot){
        // When the saved group cannot be loaded, the editor does not open; the user may only
        // delete the stored key and return to the slot list.
        String k=key(army.id,type,slot,factory.id); List<Line> lines;try{lines=load(army,factory,type,slot);}catch(JSONException e){new NexusGameDialog.Builder(activity).setMessage(tr("This saved group no longer matches this building. Delete it?","المجموعة المحفوظة لم تعد تتوافق مع هذا المبنى. هل تريد حذفها؟")).setPositiveButton(tr("Delete","حذف"),(d,w)->{preferences.edit().remove(k).apply();showSlots(army,factory,type);}).setNegativeButton(tr("Cancel","إلغاء"),null).show();return;}
        LinearLayout root=new LinearLayout(activity);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(dp(4),0,dp(4),0);
        LinearLayout header=new LinearLayout(activity);header.setGravity(Gravity.CENTER_VERTICAL);root.addView(header);
        // A new slot is prefilled with "Group " plus its 1-based number.
        EditText name=new EditText(activity);name.setSingleLine(true);name.setTextSize(16);name.setHint(tr("Group name","اسم المجموعة"));JSONObject group=saved(army.id,type,slot,factory.id);name.setText(group==null?tr("Group ","مجموعة ")+(slot+1):group.optString("name"));header.addView(name,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        Button order=compact(tr("Order","الترتيب"));order.setTextSize(14);header.addView(order,new LinearLayout.LayoutParams(dp(88),ViewGroup.LayoutParams.WRAP_CONTENT));
        // The unit list is capped at min(360dp, 34% of screen height) and scrolls beyond that.
        ScrollView scroll=new ScrollView(activity);scroll.setFillViewport(false);LinearLayout list=new LinearLayout(activity);list.setOrientation(LinearLayout.VERTICAL);scroll.addView(list);root.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Math.min(dp(360),Math.round(activity.getResources().getDisplayMetrics().heightPixels*0.34f))));
        TextView total=new TextView(activity);total.setTextSize(14);total.setMinLines(2);root.addView(total);
        // ordering is a one-element array so the lambdas can flip it.
        List<Runnable> repeatStops=new ArrayList<>();boolean[] ordering={false};Map<Line,View> rows=new IdentityHashMap<>();Map<Line,LinearLayout> controls=new IdentityHashMap<>();
        // Recomputes totals over every line; cost is a long so count × unit cost cannot overflow
        // int.
        Runnable update=()->{long cost=0;int units=0;for(Line line:lines){cost+=(long)line.count*line.unit.cost;units+=line.count;}total.setText(tr("Units: ","الوحدات: ")+units+"   ·   $"+cost+"\n"+tr("Estimated cost · requirements checked when ordered","تكلفة تقديرية · تُفحص الشروط عند الطلب"));};
        for(Line line:lines){LinearLayout row=new LinearLayout(activity);row.setOrientation(LinearLayout.VERTICAL);row.setPadding(dp(4),dp(4),dp(4),dp(4));LinearLayout.LayoutParams rowParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);rowParams.setMargins(0,dp(3),0,dp(3));list.addView(row,rowParams);rows.put(line,row);
            LinearLayout details=new LinearLayout(activity);details.setGravity(Gravity.CENTER_VERTICAL);row.addView(details);ImageView image=portrait(line.unit);LinearLayout.LayoutParams imageParams=new LinearLayout.LayoutParams(dp(60),dp(48));imageParams.setMarginEnd(dp(8));details.addView(image,imageParams);
            LinearLayout labels=new LinearLayout(activity);labels.setOrientation(LinearLayout.VERTICAL);details.addView(labels,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));TextView unitName=new TextView(activity);unitName.setTextSize(16);unitName.setTypeface(Typeface.DEFAULT,Typeface.BOLD);unitName.setTextColor(0xFFF5F7F8);unitName.setText(line.unit.label);labels.addView(unitName);TextView unitCost=new TextView(activity);unitCost.setTextSize(13);unitCost.setTextColor(0xFFC1CED6);unitCost.setText(type(type)+" · $"+line.unit.cost);labels.addView(unitCost);
            View.OnClickListener info=v->showUnitDetails(line.unit);labels.setOnClickListener(info);image.setOnClickListener(info);labels.setContentDescription(line.unit.label+tr(". Tap for details",". اضغط لعرض التفاصيل"));
            // On screens narrower than 680dp the stepper moves to its own right-aligned row under
            // the details; otherwise it sits inline after the labels.
            Button minus=compact("−"),plus=compact("+");TextView count=new TextView(activity);count.setTextSize(18);count.setGravity(Gravity.CENTER);count.setMinEms(2);LinearLayout stepper=details;if(activity.getResources().getDisplayMetrics().widthPixels<dp(680)){stepper=new LinearLayout(activity);stepper.setGravity(Gravity.CENTER_VERTICAL|Gravity.END);row.addView(stepper);}stepper.addView(minus,new LinearLayout.LayoutParams(dp(48),dp(52)));stepper.addView(count,new LinearLayout.LayoutParams(dp(48),ViewGroup.LayoutParams.WRAP_CONTENT));stepper.addView(plus,new LinearLayout.LayoutParams(dp(48),dp(52)));
            // refresh keeps the buttons in step with the 0 to 99 range, restyles the row and
            // updates the totals; it must run after every count change.
            minus.setContentDescription(tr("Reduce ","إنقاص ")+line.unit.label);plus.setContentDescription(tr("Add ","زيادة ")+line.unit.label);Runnable refresh=()->{count.setText(Integer.toString(line.count));minus.setEnabled(line.count>0);plus.setEnabled(line.count<99);row.setBackground(frame(line.count>0));update.run();};
            // Plus also caps the sum across all lines at 999. The sum is taken before the
            // increment, so the total can reach exactly 999.
            repeat(minus,()->{if(line.count>0){line.count--;refresh.run();}},repeatStops);repeat(plus,()->{int sum=0;for(Line item:lines)sum+=item.count;if(line.count<99&&sum<999){line.count++;refresh.run();}},repeatStops);
            LinearLayout move=new LinearLayout(activity);move.setGravity(Gravity.END);row.addView(move);move.setVisibility(View.GONE);controls.put(line,move);Button up=compact(tr("Earlier","تقديم")),down=compact(tr("Later","تأخير"));up.setTextSize(14);down.setTextSize(14);move.addView(up);move.addView(down);
            // The lines list and the list view's children share the same order, so swapping both
            // at index i and i±1 keeps them aligned; that order is the order in which Save writes
            // the entries.
            up.setOnClickListener(v->{int i=lines.indexOf(line);if(i>0){Collections.swap(lines,i,i-1);list.removeView(row);list.addView(row,i-1);}});down.setOnClickListener(v->{int i=lines.indexOf(line);if(i+1<lines.size()){Collections.swap(lines,i,i+1);list.removeView(row);list.addView(row,i+1);}});refresh.run();}
        // Entering or leaving order mode stops any running repeat, then shows or hides the
        // Earlier/Later controls of every row.
        order.setOnClickListener(v->{for(Runnable stop:repeatStops)stop.run();ordering[0]=!ordering[0];order.setText(ordering[0]?tr("Done","تم"):tr("Order","الترتيب"));for(LinearLayout control:controls.values())control.setVisibility(ordering[0]?View.VISIBLE:View.GONE);});
        // The buttons are created with null listeners and rewired in onShow, so a failed check
        // keeps the dialog open. Delete is enabled only if a group was saved when the editor
        // opened. Save needs a trimmed name of 1 to 48 characters and at least one nonzero count,
        // then writes version 1 JSON with only nonzero lines in their current order and returns to
        // the slot list.
        AlertDialog dialog=new NexusGameDialog.Builder(activity).setTitle(army.label+" · "+factory.label).setView(root).setPositiveButton(tr("Save","حفظ"),null).setNeutralButton(tr("Delete","حذف"),null).setNegativeButton(tr("Cancel","إلغاء"),null).create();dialog.setOnDismissListener(d->{for(Runnable stop:repeatStops)stop.run();});dialog.setOnShowListener(d->{Button delete=dialog.getButton(AlertDialog.BUTTON_NEUTRAL);delete.setEnabled(group!=null);delete.setOnClickListener(v->new NexusGameDialog.Builder(activity).setMessage(tr("Delete this saved group?","هل تريد حذف المجموعة المحفوظة؟")).setPositiveButton(tr("Delete","حذف"),(c,w)->{preferences.edit().remove(k).apply();dialog.dismiss();showSlots(army,factory,type);}).setNegativeButton(tr("Cancel","إلغاء"),null).show());dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String groupName=name.getText().toString().trim();if(groupName.isEmpty()||groupName.length()>48){name.setError(tr("Use 1–48 characters","اكتب اسمًا من 1 إلى 48 حرفًا"));return;}try{JSONArray entries=new JSONArray();for(Line item:lines)if(item.count>0)entries.put(new JSONObject().put("command",item.unit.command).put("count",item.count));if(entries.length()==0){total.setError(tr("Choose at least one unit","اختر وحدة واحدة على الأقل"));return;}JSONObject value=new JSONObject().put("version",1).put("army",army.id).put("factoryType",factory.id).put("type",type).put("name",groupName).put("entries",entries);preferences.edit().putString(k,value.toString()).apply();dialog.dismiss();showSlots(army,factory,type);}catch(JSONException e){total.setError(tr("Could not save group","تعذر حفظ المجموعة"));}});root.setAlpha(0);root.animate().alpha(1).setDuration(160).start();});
        dialog.show();
    }
    /**
     * Works like matches, but checks against the selection's commands array instead of a catalog
     * factory; a missing commands array or empty entries returns false.
     */
    private static boolean supportsPreset(JSONObject selected,JSONObject group) throws JSONException{
        String target=group.optString("factoryType","");
        if(!target.isEmpty()&&!target.equals(selected.optString("factoryType")))return false;
        JSONArray commands=selected.optJSONArray("commands"),entries=group.getJSONArray("entries");
        if(commands==null||entries.length()==0)return false;
        HashSet<String> available=new HashSet<>();
        for(int i=0;i<commands.length();i++)available.add(commands.getString(i));
        for(int i=0;i<entries.length();i++)if(!available.contains(entries.getJSONObject(i).getString("command")))return false;
        return true;
    }

    /**
     * Rebuilds the host's buttons from scratch and hides the host for a nonpositive factory, an
     * unknown army, or a type the army lacks.
     */
    public void bindFactory(LinearLayout host,long factory,String army,String type){
        host.removeAllViews();Army owner=armies.get(army);if(factory<=0||owner==null|| !owner.types.containsKey(type)){host.setVisibility(View.GONE);return;}
        // A slot gets a button only when the selection JSON names this same factory handle and
        // army, the group fits the selection's commands, and load succeeds; load is called here
        // only to validate, and any exception skips the slot.
        for(int slot=0;slot<3;slot++){Factory selected=owner.factories.get(selectionFactory());JSONObject group=selected==null?null:saved(army,type,slot,selected.id);if(group==null)continue;try{JSONObject selection=new JSONObject(NexusProductionBackend.nativeSelection());if(selection.optLong("factory")!=factory||!army.equals(selection.optString("army"))||!supportsPreset(selection,group)||group.getJSONArray("entries").length()==0)continue;load(owner,selected,type,slot);}catch(JSONException ignored){continue;}
            // The payload is taken as it is at bind time, so later edits reach request only after
            // bindFactory runs again.
            String payload=group.toString();int badge=slot+1;Button button=new Button(activity){
                final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
                @Override protected void onDraw(Canvas canvas){
                    super.onDraw(canvas);
                    // Draws three small squares linked by lines, the top one gold and the two
                    // lower ones blue-grey, with the slot number underneath, all scaled to the
                    // shorter side.
                    float w=getWidth(),h=getHeight(),size=Math.min(w,h);
                    float cx=w*0.5f;
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(Math.max(1f,size*0.025f));
                    paint.setColor(isPressed()?0xFFFFD575:0xFFA9C6D5);
                    // root is half the square size, join is the top square's center at 29% of the
                    // height, and spread is how far the lower squares sit to each side and below.
                    float root=size*0.075f,join=h*0.29f,spread=size*0.18f;
                    canvas.drawLine(cx,join+root,cx-spread,join+spread,paint);
                    canvas.drawLine(cx,join+root,cx+spread,join+spread,paint);
                    for(int i=0;i<3;i++){
                        float x=cx+(i==0?0:i==1?-spread:spread);
                        float y=join+(i==0?0:spread);
                        paint.setColor(i==0?0xFFFFD575:0xFFA9C6D5);
                        canvas.drawRoundRect(x-root,y-root,x+root,y+root,root*0.25f,root*0.25f,paint);
                    }
                    paint.setStyle(Paint.Style.FILL);paint.setColor(0xFFEEF4F6);
                    paint.setTypeface(Typeface.DEFAULT_BOLD);paint.setTextAlign(Paint.Align.CENTER);paint.setTextSize(size*0.30f);
                    // Subtracting half of ascent plus descent puts the digit's vertical middle at
                    // 77% of the height.
                    canvas.drawText(Integer.toString(badge),cx,h*0.77f-(paint.ascent()+paint.descent())*0.5f,paint);
                }
            };button.setOnClickListener(v->backend.request(factory,army,type,payload,(s,r,m)->{}));host.addView(button);
            button.setMinWidth(0);button.setMinimumWidth(0);button.setMinHeight(0);button.setMinimumHeight(0);button.setSoundEffectsEnabled(false);button.setContentDescription(group.optString("name",tr("Group ","مجموعة ")+badge));button.setPadding(2,2,2,2);button.setTextSize(13);button.setAllCaps(false);button.setMaxLines(2);button.setEllipsize(TextUtils.TruncateAt.END);button.setTextColor(0xFFE7EEF2);button.setGravity(Gravity.CENTER);
            // The pressed state is added before the empty catch-all state, because
            // StateListDrawable uses the first state that matches.
            StateListDrawable ink=new StateListDrawable();for(int pressed=1;pressed>=0;pressed--){GradientDrawable bg=new GradientDrawable();bg.setColor(pressed==1?0xCC546A79:0xBB102631);bg.setStroke(1,pressed==1?0xFFFFD575:0xFF7E9DAB);ink.addState(pressed==1?new int[]{android.R.attr.state_pressed}:new int[]{},bg);}
            button.setBackground(ink);
            // Zero width with weight 1 splits the host width equally among the buttons.
            button.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));button.setCompoundDrawables(null,null,null,null);}
        // The host stays visible only if at least one slot produced a button.
        host.setVisibility(host.getChildCount()==0?View.GONE:View.VISIBLE);
    }

    /**
     * types holds only the three known type names that have units, in catalog order; factories
     * keeps catalog order for the factory list.
     */
    private static final class Army{final String id,label;final LinkedHashMap<String,List<Unit>> types=new LinkedHashMap<>();final LinkedHashMap<String,Factory> factories=new LinkedHashMap<>();Army(String i,String l){id=i;label=l;}}
    /**
     * commands is the set of unit commands this factory can build, and it drives every
     * availability and matching check.
     */
    private static final class Factory{final String id,label;final Set<String> commands=new HashSet<>();Factory(JSONObject o)throws JSONException{id=o.getString("id");label=o.getString("label");JSONArray values=o.getJSONArray("commands");for(int i=0;i<values.length();i++)commands.add(values.getString(i));}}
    /**
     * requirements defaults to an empty string, which the details dialog replaces with a generic
     * note; a negative cost rejects the whole catalog.
     */
    private static final class Unit{final String command,label,image,requirements;final int cost;Unit(JSONObject o)throws JSONException{command=o.getString("command");label=o.getString("label");image=o.getString("image");requirements=o.optString("requirements","");cost=o.getInt("cost");if(cost<0)throw new JSONException("Negative cost");}}
}
