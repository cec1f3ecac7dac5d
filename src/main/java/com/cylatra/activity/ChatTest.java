/*
 * Builds a test screen for the chat view from made-up data. onCreate fills a MockChat with a
 * numbered back-and-forth, then short, repeated and long messages, and only after that builds the
 * rendering side: a ConverterPool from String to Spanned built around a SmileProcessor, registered
 * with the activity and handed to a ChatView. That ChatView then becomes the whole content of the
 * activity.
 */
package com.cylatra.activity;

import android.os.Bundle;
import android.text.Spanned;

import com.cylatra.kernel.ConverterPool;
import com.cylatra.kernel.SmileProcessor;
import com.cylatra.kernel.mock.MockChat;
import com.cylatra.views.chat.ChatView;

/**
 * Extends MemoryControlActivity, which supplies the registerPool call used for the converter pool
 * below.
 */
public class ChatTest extends MemoryControlActivity {
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires the superclass onCreate to run before the activity sets up its own
        // content.
        super.onCreate(savedInstanceState);
        final MockChat chat = new MockChat();
        // One counter is shared by both directions, so numbers run on across incoming and outgoing
        // messages instead of restarting for each.
        int number = 0;
        // Each pass adds two messages with the post-increment: pass 0 gives "Message 0" and
        // "Answer to message :) 1", pass 19 gives 38 and 39, so the loop makes 40 alternating
        // messages in all.
        for (int i = 0; i < 20; i++) {
            chat.addIncomingMessage("Message " + (number++));
            chat.addOutgoingMessage("Answer to message :) " + (number++));
        }
        // The next lines add runs of identical messages from the same side, a message with a link,
        // and messages made only of an emoticon.
        chat.addIncomingMessage("Hi!");
        chat.addIncomingMessage("Hi!");
        chat.addOutgoingMessage("Hello http://habrahabr.ru/new/");
        chat.addOutgoingMessage("Hello");
        chat.addOutgoingMessage("Hello");
        chat.addIncomingMessage(";)");
        chat.addOutgoingMessage(":)");
        // Long text with emoticons and a link in the middle, so one message holds several markers
        // to convert.
        chat.addIncomingMessage("Расцветали яблони :) и груши, поплыли http://habrahabr.ru/new/ туманы над рекой. Выходила на берег Катюша ;), на высокий берег, на крутой");
        chat.addOutgoingMessage("Ох ебать...");
        // A line break followed by a long run with no spaces.
        chat.addOutgoingMessage("text\naaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
        chat.addOutgoingMessage("Наверняка http://habrahabr.ru/new/ каждый из пользователей :) dirty сталкивался с инициативными автолюб :) ителями, которые огораживают уголок для себя в своем дворе (см. К :) ДПВ). Недавно подобная беда пришла и в мой двор, став посл :) едней каплей в отношениях с соседями. Ничего не предвещало беды, только чт :) о был сделан ремонт, расширена парковочная зона и теперь у нас стало возможно оста :) вить машину на ночь никого не перекрыв и оставив нормаль :) ный проезд для других автомобилей. Но одним о :) сенним вечером все изменилось! ");
        chat.addIncomingMessage("Несколько товарищей решили, что хорошо бы было застолбить за собой место и в нашем дворе появились эти столбики. Это война! Я мо :) гу понять человека, который чистит снег и считает расчищенную территорию своей, т.к. вложил в это немало уси :) лий, я даже могу понять людей, которые много лет ставят свои автомобили на одно и то же место и просят других владельцев не занимать его. Это нормально, а вот такие кульбиты — нет!");
        chat.addOutgoingMessage("…сами медики «создают» новые болезни. В психиа :) трии это происходит сл :) едующим путем: описывается какой–то более или менее устойчивый поведенческий паттерн как набор неких симптомов, выясняется, что с наличием этого паттерна коррелируют какие–то физиологические или психологические особенности дан :) ного человека. В :) се это как бы дает право обозначать такой симптомокомплекс как некий диагноз, наличие диагноза дает право г :) оворить о наличии болезни!..");
        // Besides many emoticons, this message also holds a long digit string.
        chat.addIncomingMessage("Примерно у половины аме :) +70000000000 риканцев в течение их  :) жизни разовьются психические расстройства – таков результат обширного дорогосто :) ящего исследования. Психиатр Пол Макхью прокомментировал это след :) ующим образом: «Расстрой :) ства психики у 50% американцев? Это шутка?.. Проблема в том, что руководство по диагностике, которым мы пользуемся в психиатрии, постоян :) но расширяется. Очень скоро придумают синдром толстых ирландцев с бостонским акцентом, и я окажу :) сь душевнобольным».");
        chat.addOutgoingMessage("Обещаем, что наши компьютеры будут самыми честными и справедливыми и каждому воздастся по заслугам, а вам самим хотим сказать вот  :) что: на наш взгляд, главное во всем этом желание сделать приятное другим людям, и полученный вами в ответ подарок от ва :) шего Анонимного Деда Мороза — прежде всего приятный бонус, дающий вам веру в т :) о, что вы не единственный добрый и хороший человек на этом свете. Впро :) чем, конечно же мы надеемся, что подарки пошлет как можно бол :) ьшее количество пользователей. Да, еще вам будет нужно отметиться на карте.");
        chat.addIncomingMessage("Всем привет! Если вы в прошлом году уже были чит :) ателями или пользователями всем :) и нами любимого блога Dirty.ru, то вы наверное помните, что в канун :)  Нового года ваш покорный слуга и другие поль :) зователи сайта решили совершить невозможное: вернуть сайту коварно от :) обранный Лепрой АДМ. В результате всего этого были поро :) ждены такие вот посты всеобщей радости и ликования: 1, 2, 3. Если вкратце, то суть этого мероприятия сводится к следующему:");
        // The processor comes from getInstance with this activity as the argument rather than from
        // a constructor.
        final SmileProcessor smileProcessor = SmileProcessor.getInstance(this);
        // The pool is typed to turn message Strings into Spanned text, with the processor as its
        // converter.
        ConverterPool<String, Spanned> pool = new ConverterPool<String, Spanned>(smileProcessor);
        registerPool(pool);
        // The view gets this activity, the value 0, the filled chat and the pool; setConverterPool
        // on the next line passes the same pool to it again.
        final ChatView chatView = new ChatView(this, 0, chat, pool);
        chatView.setConverterPool(pool);
        setContentView(chatView);
    }
}
