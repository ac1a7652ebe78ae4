/*
 * Builds lookup tables of injection data as plain class-name strings. The field method maps each
 * annotation name to a map from class name to the names of that class's fields carrying it. The
 * other fill methods list the classes that contain injection points and the types that can be
 * bound. Each method only adds to the collections passed in. The method and constructor fill
 * methods leave their maps unchanged.
 */
import com.google.inject.AnnotationDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import roboguice.fragment.FragmentUtil;

/**
 * Every class and type is named by a fully qualified string, so these entries must match the real
 * names exactly or they will not be found.
 */
public class AnnotationDatabaseImpl extends AnnotationDatabase {

    /**
     * Map annotation to a map of fields by injection name
     */
    @Override
    public void fillAnnotationClassesAndFieldsNames( HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToFieldSet ) {

        // These three locals are reassigned for each annotation and class block below rather than
        // declared per block.
        String annotationClassName;  //Annotation
        Map<String, Set<String>> mapClassWithInjectionNameToFieldSet;   //full Class Name to set of field names
        Set<String> fieldNameSet;  //Fields


        // The outer key is the annotation's fully qualified name.
        annotationClassName = "com.google.inject.Inject";
        // The map is fetched first so that entries a caller already placed under this annotation
        // are kept and extended rather than discarded.
        mapClassWithInjectionNameToFieldSet = mapAnnotationToMapClassWithInjectionNameToFieldSet.get( annotationClassName );
        if( null == mapClassWithInjectionNameToFieldSet ) {
           // Registered in the outer map right away, so the puts below reach the caller through
           // this shared reference.
           mapClassWithInjectionNameToFieldSet = new HashMap<>();
            mapAnnotationToMapClassWithInjectionNameToFieldSet.put( annotationClassName, mapClassWithInjectionNameToFieldSet );
        }
        // A new set is made for every class, because the map stores the set itself; reusing one
        // set would make all classes share and grow a single field list.
        fieldNameSet = new HashSet<>();
        fieldNameSet.add( "inflater" );

        // A put replaces any set already stored for this class, so DrawerAdapter ends up with
        // exactly {"inflater"} under this annotation.
        mapClassWithInjectionNameToFieldSet.put( "com.ixraria.brirelor.ui.shared.DrawerAdapter", fieldNameSet );
        fieldNameSet = new HashSet<>();
        fieldNameSet.add( "inflater" );

        mapClassWithInjectionNameToFieldSet.put( "com.ixraria.brirelor.ui.diary.pager.bar.BarPageFragment", fieldNameSet );



        // The view-injection annotation gets its own inner map through the same fetch-or-create
        // step.
        annotationClassName = "roboguice.inject.InjectView";
        mapClassWithInjectionNameToFieldSet = mapAnnotationToMapClassWithInjectionNameToFieldSet.get( annotationClassName );
        if( null == mapClassWithInjectionNameToFieldSet ) {
            mapClassWithInjectionNameToFieldSet = new HashMap<>();
            mapAnnotationToMapClassWithInjectionNameToFieldSet.put( annotationClassName, mapClassWithInjectionNameToFieldSet );
        }
        // HashSet ignores order and drops duplicates, so adding a name twice would leave one
        // entry.
        fieldNameSet = new HashSet<>();
        fieldNameSet.add( "listViewHeader" );
        fieldNameSet.add( "searchText" );
        fieldNameSet.add( "exerciseListView" );
        fieldNameSet.add( "groupText" );
        fieldNameSet.add( "headerIcon" );

        mapClassWithInjectionNameToFieldSet.put( "com.ixraria.brirelor.ui.diary.edit.workout.strength.pickexercise.StrengthEditExerciseListFragment", fieldNameSet );
        fieldNameSet = new HashSet<>();
        fieldNameSet.add( "container" );

        // The dollar sign is the binary-name form of a nested class, the form Class.getName
        // returns for a member class.
        mapClassWithInjectionNameToFieldSet.put( "com.ixraria.brirelor.ui.diary.edit.MeasureEditActivity$MeasureFragment", fieldNameSet );
        fieldNameSet = new HashSet<>();
        fieldNameSet.add( "dayPager" );
        fieldNameSet.add( "datePager" );
        fieldNameSet.add( "datePagerContainer" );
        fieldNameSet.add( "ptr_layout" );

        mapClassWithInjectionNameToFieldSet.put( "com.ixraria.brirelor.ui.diary.pager.OneDayFragment", fieldNameSet );
        fieldNameSet = new HashSet<>();
        fieldNameSet.add( "activityListView" );

        mapClassWithInjectionNameToFieldSet.put( "com.ixraria.brirelor.ui.diary.edit.workout.cardiogym.CardioGymEditWorkoutActivity", fieldNameSet );
        fieldNameSet = new HashSet<>();
        fieldNameSet.add( "emailView" );
        fieldNameSet.add( "createFromEmailBtn" );
        fieldNameSet.add( "haveLoginText" );
        fieldNameSet.add( "enterUserNameUI" );
        fieldNameSet.add( "athletes" );
        fieldNameSet.add( "userNameText" );
        fieldNameSet.add( "passwordView" );
        fieldNameSet.add( "usernameView" );
        fieldNameSet.add( "createNewFromEmail" );
        fieldNameSet.add( "updateLanguage" );
        fieldNameSet.add( "createUI" );
        fieldNameSet.add( "forgotPassword" );
        fieldNameSet.add( "userNameTextForFacebook" );
        fieldNameSet.add( "newPasswordView" );
        fieldNameSet.add( "retypePasswordView" );
        fieldNameSet.add( "loginUI" );

        // LoginActivity carries sixteen distinct field names.
        mapClassWithInjectionNameToFieldSet.put( "com.ixraria.brirelor.ui.LoginActivity", fieldNameSet );
    }

    /**
     * Map annotation to a map of methods by injection name
     */
    @Override
    public void fillAnnotationClassesAndMethods( HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToMethodsSet ) {
    }

    /**
     * Map annotation to a map of constructors by injection name
     */
    @Override
    public void fillAnnotationClassesAndConstructors( HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToConstructorsSet ) {
    }


    /**
     * Set of classes containing an injection point
     */
    @Override
    public void fillClassesContainingInjectionPointSet( HashSet<String> classesContainingInjectionPointsSet ) {
        // The seven names here are exactly the class keys used in the two field maps above, two
        // under Inject and five under InjectView.
        classesContainingInjectionPointsSet.add( "com.ixraria.brirelor.ui.diary.edit.workout.strength.pickexercise.StrengthEditExerciseListFragment");
        classesContainingInjectionPointsSet.add( "com.ixraria.brirelor.ui.diary.edit.MeasureEditActivity$MeasureFragment");
        classesContainingInjectionPointsSet.add( "com.ixraria.brirelor.ui.shared.DrawerAdapter");
        classesContainingInjectionPointsSet.add( "com.ixraria.brirelor.ui.diary.pager.OneDayFragment");
        classesContainingInjectionPointsSet.add( "com.ixraria.brirelor.ui.diary.pager.bar.BarPageFragment");
        classesContainingInjectionPointsSet.add( "com.ixraria.brirelor.ui.diary.edit.workout.cardiogym.CardioGymEditWorkoutActivity");
        classesContainingInjectionPointsSet.add( "com.ixraria.brirelor.ui.LoginActivity");
    }

    /**
     * Set of classes for bindings
     */
    @Override
    public void fillBindableClasses(  HashSet<String> injectedClasses ) {
        // These are types that can be bound, including view and layout types. Insertion order does
        // not matter in a HashSet.
        injectedClasses.add( "android.widget.TextView" );
        injectedClasses.add( "android.view.LayoutInflater" );
        injectedClasses.add( "android.widget.ImageView" );
        injectedClasses.add( "android.view.View" );
        injectedClasses.add( "android.support.v4.view.ViewPager" );
        injectedClasses.add( "uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout" );
        injectedClasses.add( "android.widget.ListView" );
        injectedClasses.add( "com.ixraria.brirelor.ui.util.PagerContainer" );
        injectedClasses.add( "android.widget.EditText" );
        injectedClasses.add( "android.view.ViewGroup" );
        // Each FragmentManager type is added only when its FragmentUtil flag is true, so either,
        // both or neither may appear.
        if( FragmentUtil.hasNative )
            injectedClasses.add( "android.app.FragmentManager" );
        if( FragmentUtil.hasSupport )
            injectedClasses.add( "android.support.v4.app.FragmentManager" );
    }
}
